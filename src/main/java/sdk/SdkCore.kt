/*
 * Keeps the SDK's access-token state. TokenManager holds the current SessionToken, can save it as
 * JSON in shared preferences, and broadcasts when it changes; it reaches the application context
 * through SdkCompanion, which must be set first. TokenRefreshCallback collects what a refresh
 * brings back. GraphRequest gets its result from GraphServer and passes that same result to its
 * callback.
 */
package sdk

import android.content.Context
import android.content.Intent
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import sdkcompat.SdkCompanion

class SdkCore {
    companion object {
        /** The SDK singleton, the key CrashShield marks. */
        val instance = SdkCore()

        /**
         * Returns false when the preference was never written.
         */
        fun limitEventAndDataUsage(context: Context) =
            context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).getBoolean("limitEventUsage", false)
    }
}

class SdkException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

enum class LogCategory { APP_EVENTS }

/** How a token was obtained. */
enum class TokenSource { FACEBOOK_APPLICATION_NATIVE, WEB_VIEW }

class SessionToken(
    val token: String, val applicationId: String, val userId: String,
    permissions: Collection<String>?, declinedPermissions: Collection<String>?, expiredPermissions: Collection<String>?,
    val source: TokenSource?, val expires: Date, val lastRefresh: Date, val dataAccessExpirationTime: Date?, val graphDomain: String?
) {
    /**
     * toSet copies each collection and merges duplicates; a null collection becomes an empty set.
     */
    val permissions = permissions.orEmpty().toSet()
    val declinedPermissions = declinedPermissions.orEmpty().toSet()
    val expiredPermissions = expiredPermissions.orEmpty().toSet()
}

class TokenManager {
    /**
     * Only setCurrentToken changes this.
     */
    var currentToken: SessionToken? = null
        private set
    val refreshInProgress = AtomicBoolean()

    /** Replaces the current token, saves it to the token cache if asked, and broadcasts a change. */
    fun setCurrentToken(token: SessionToken?, saveToCache: Boolean) {
        // The old token is kept so it can be compared with the new one before broadcasting.
        val old = currentToken
        currentToken = token
        // This is a lateinit property, so calling before the SDK sets it throws
        // UninitializedPropertyAccessException.
        val context = SdkCompanion.context
        if (saveToCache) {
            val cache = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE).edit()
            // A null token deletes the cached entry instead of storing anything.
            if (token == null) cache.remove(CACHE_KEY) else cache.putString(CACHE_KEY, toJson(token).toString())
            // apply writes the change in the background, without waiting for the disk.
            cache.apply()
        }
        // The comparison is by identity: setting the same instance again sends nothing, but an
        // equal yet distinct token still broadcasts. The broadcast goes only to the app's own
        // package.
        if (old !== token) context.sendBroadcast(Intent("com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED").setPackage(context.packageName))
    }

    /**
     * Dates are stored as epoch milliseconds. org.json's put with a null value removes the key, so
     * a null source, data-access time or graph domain leaves that key out.
     */
    private fun toJson(t: SessionToken) = JSONObject().put("token", t.token).put("application_id", t.applicationId)
        .put("user_id", t.userId).put("permissions", JSONArray(t.permissions)).put("declined_permissions", JSONArray(t.declinedPermissions))
        .put("expired_permissions", JSONArray(t.expiredPermissions)).put("source", t.source?.name).put("expires_at", t.expires.time)
        .put("last_refresh", t.lastRefresh.time).put("data_access_expiration_time", t.dataAccessExpirationTime?.time).put("graph_domain", t.graphDomain)

    companion object {
        const val CACHE_KEY = "com.facebook.AccessTokenManager.CachedAccessToken"
        val sdkCompanion = SdkCompanion
    }
}

/** What a token refresh brought back; the expiry times are in seconds. */
class RefreshResult {
    var accessToken: String? = null
    var expiresAt = 0
    var expiresIn = 0
    var graphDomain: String? = null
    var dataAccessExpirationTime: Long? = null
}

/** One running refresh of [expiringToken]; the graph responses fill in its result and permissions. */
class TokenRefreshCallback(val manager: TokenManager, val expiringToken: SessionToken) {
    val refreshResult = RefreshResult()
    val permissionsCallSucceeded = AtomicBoolean()
    val permissions = HashSet<String>()
    val declinedPermissions = HashSet<String>()
    val expiredPermissions = HashSet<String>()
}

class GraphBatch {
    /** Batch-completion callbacks. */
    val callbacks: MutableList<Any> = ArrayList()
}

fun interface GraphCallback {
    fun onCompleted(response: GraphResult)
}

class GraphError(val message: String?)

class GraphResult(val error: GraphError?)

/**
 * If there is a callback, it runs on the calling thread with the same result that executeAndWait
 * returns.
 */
class GraphRequest(val token: SessionToken?, val graphPath: String?, val body: JSONObject?, val callback: GraphCallback?) {
    /** Sends the request and waits; a failure comes back in the result's error. */
    fun executeAndWait(): GraphResult = GraphServer.answer(this).also { callback?.onCompleted(it) }
}
