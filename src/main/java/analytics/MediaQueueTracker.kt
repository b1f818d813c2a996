package analytics

import app.dispatch.FormatDetails
import app.dispatch.PlayerCore
import collect.FrozenList
import media.MediaPeriodKey
import player.PeriodInfo
import player.Timeline
import player.TrackFormat
import video.AnalyticsListener
import video.CollectorEvent
import video.EventTime

/** Tracks the player's queued periods and which timeline each tracked period belongs to. */
class MediaQueueTracker {
    @JvmField
    var queue: FrozenList<*> = FrozenList.empty<MediaPeriodKey>()

    @JvmField
    var playingKey: MediaPeriodKey? = null

    @JvmField
    var readingKey: MediaPeriodKey? = null

    @JvmField
    var currentKey: MediaPeriodKey? = null

    @JvmField
    var period = PeriodInfo()

    @JvmField
    var timelines = HashMap<MediaPeriodKey, Timeline>()

    /** Links every tracked key to [timeline] if it holds the key's period, else keeps its earlier timeline. */
    fun refresh(timeline: Timeline) {
        val linked = HashMap<MediaPeriodKey, Timeline>()
        // The map is rebuilt from the slots and the queue, so a key no longer in either loses its
        // timeline.
        for (key in listOf(playingKey, readingKey, currentKey) + queue) {
            // Null slots and null queue entries are skipped.
            key as MediaPeriodKey? ?: continue
            (if (timeline.indexOfPeriod(key.periodUid) >= 0) timeline else timelines[key])?.let { linked[key] = it }
        }
        timelines = linked
    }

    companion object {
        /** The queued key (or [playingKey] for an empty queue) at the player's current period and ad. */
        fun resolveCurrentKey(player: PlayerCore, queue: FrozenList<MediaPeriodKey>, playingKey: MediaPeriodKey?, period: PeriodInfo?): MediaPeriodKey? {
            // An out-of-range period index gives a null uid, which only matches keys whose
            // periodUid is null.
            val uid = player.currentTimeline().periods.getOrNull(player.currentPeriodIndex)?.uid
            // With an empty queue only playingKey can match, and a null playingKey gives no match.
            return (if (queue.isEmpty()) listOfNotNull(playingKey) else queue).firstOrNull {
                it.periodUid == uid && it.adGroupIndex == player.currentAdGroupIndex && it.adIndex == player.currentAdIndex
            }
        }
    }
}

class PeriodEventTarget(@JvmField val windowIndex: Int, @JvmField val periodKey: MediaPeriodKey?)

class FormatEvent(private val eventTime: EventTime, private val format: TrackFormat?, private val details: FormatDetails?) :
    CollectorEvent {
    override fun invoke(listener: AnalyticsListener) = listener.onAudioInputFormatChanged(eventTime, format, details)
}
