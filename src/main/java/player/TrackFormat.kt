package player

class TrackFormat

/** A timeline period: its uid and the window it belongs to. */
class PeriodInfo(@JvmField var uid: Any? = null, @JvmField var windowIndex: Int = 0)

class Timeline(@JvmField val periods: List<PeriodInfo>) {
    /**
     * -1 when no period has that uid. Uids compare with equals.
     */
    fun indexOfPeriod(uid: Any?) = periods.indexOfFirst { it.uid == uid }
}
