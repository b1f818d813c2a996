/*
 * Declares the callback for session errors and a pair holding a window index and a period key.
 */
package session

import media.MediaPeriodKey

interface SessionListener {
    fun onSessionError(windowIndex: Int, periodKey: MediaPeriodKey?, error: Exception?)
}

class PeriodRef(@JvmField val windowIndex: Int, @JvmField val periodKey: MediaPeriodKey?)
