package common

import android.util.Log

/** Log lines of the root check. */
object CommonBase {
    private const val TAG = "RootCheck"

    /**
     * Alerts log at warning level and messages at info, both under one tag.
     */
    fun logAlert(message: String) {
        Log.w(TAG, message)
    }

    fun logMessage(message: String) {
        Log.i(TAG, message)
    }
}
