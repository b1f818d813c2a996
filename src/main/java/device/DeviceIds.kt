package device

import android.content.Context
import java.util.UUID

object DeviceIds {
    /** A stable anonymous install id, "XZ" plus a random UUID, made on first use. */
    @Synchronized
    fun anonymousId(context: Context): String {
        // Synchronized, so two concurrent first calls in this process share one id. apply updates
        // the in-memory prefs at once.
        val prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        return prefs.getString("anonymousAppDeviceGUID", null)
            ?: ("XZ" + UUID.randomUUID()).also { prefs.edit().putString("anonymousAppDeviceGUID", it).apply() }
    }
}
