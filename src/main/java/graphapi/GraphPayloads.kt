/*
 * Builds the JSON body of a Graph API activity POST. application_tracking_enabled is the inverse
 * of limitEventUsage. A null attribution loader or id leaves "attribution" out, since org.json
 * removes a key put with null.
 */
package graphapi

import android.content.Context
import org.json.JSONObject
import sdkutil.AttributionLoader

enum class ActivityKind(val eventName: String) { MOBILE_INSTALL_EVENT("MOBILE_APP_INSTALL") }

object GraphPayloads {
    /** The POST body of an activity event. */
    fun forActivity(kind: ActivityKind, ids: AttributionLoader?, anonymousId: String, limitEventUsage: Boolean, context: Context): JSONObject =
        JSONObject().put("event", kind.eventName).put("anon_id", anonymousId).put("application_tracking_enabled", !limitEventUsage)
            .put("attribution", ids?.attributionId).put("application_package_name", context.packageName)
}
