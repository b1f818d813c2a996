package timing

import android.os.SystemClock

fun interface Clock {
    fun getTime(): Long
}

/** The transport clocks: wall time and time since boot, in milliseconds. */
object TimeModule {
    val eventClock = Clock { System.currentTimeMillis() }
    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
     */
    val uptimeClock = Clock { SystemClock.elapsedRealtime() }
}
