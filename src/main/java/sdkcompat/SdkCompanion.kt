/*
 * Holds the SDK's process-wide state: the application context, the flush mode, and one
 * TokenManager built lazily. It also makes graph POST requests.
 */
package sdkcompat

import android.content.Context
import events.FlushMode
import org.json.JSONObject
import sdk.GraphCallback
import sdk.GraphRequest
import sdk.SessionToken
import sdk.TokenManager

object SdkCompanion {
    /** The application context, set when the SDK starts. */
    lateinit var context: Context
    /**
     * Volatile, so a change made on one thread is seen by flushMode on any other.
     */
    @Volatile
    var mode = FlushMode.AUTO
    /**
     * Built once, on the first tokenManager call; Kotlin's lazy synchronizes that first build.
     */
    private val manager by lazy { TokenManager() }

    /**
     * Returns null when no referrer was stored; context must already be set.
     */
    fun installReferrer(): String? =
        context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).getString("install_referrer", null)

    fun newPostRequest(token: SessionToken?, graphPath: String?, body: JSONObject?, callback: GraphCallback?) =
        GraphRequest(token, graphPath, body, callback)

    fun flushMode() = mode

    fun tokenManager() = manager
}
