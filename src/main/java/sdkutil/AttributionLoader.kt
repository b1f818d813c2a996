/*
 * Reads an attribution id from a content provider and logs debug messages for the categories that
 * are enabled.
 */
package sdkutil

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.EnumSet
import sdk.LogCategory

/** The attribution id the Facebook app's content provider gives out. */
class AttributionLoader(val attributionId: String?) {
    companion object {
        /**
         * Any exception, such as a missing provider, gives null, and so do a null or empty cursor;
         * use closes the cursor.
         */
        fun load(context: Context): AttributionLoader? = try {
            context.contentResolver.query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"), arrayOf("aid"), null, null, null)
                ?.use { if (it.moveToFirst()) AttributionLoader(it.getString(0)) else null }
        } catch (e: Exception) {
            null
        }
    }
}

object SdkLogger {
    /**
     * Only APP_EVENTS is enabled at first; the set can be changed while running.
     */
    val enabled: MutableSet<LogCategory> = EnumSet.of(LogCategory.APP_EVENTS)

    /**
     * Messages in a category that is not enabled are dropped.
     */
    fun log(category: LogCategory, tag: String, message: String) {
        if (category in enabled) Log.d(tag, message)
    }
}
