package video

import android.os.SystemClock
import app.dispatch.FormatDetails
import app.dispatch.PlayerCore
import media.MediaPeriodKey
import player.Timeline
import player.TrackFormat
import java.util.concurrent.CopyOnWriteArraySet

typealias VideoEventDispatcher = renderer.RendererEventRelay

/** A snapshot of when and where in the playback an event happened. */
class EventTime(
    @JvmField val realtimeMs: Long,
    @JvmField val timeline: Timeline,
    @JvmField val windowIndex: Int,
    @JvmField val periodKey: MediaPeriodKey?,
)

/** Implemented by the player's caller to hear analytics events. */
interface AnalyticsListener {
    fun onAudioInputFormatChanged(eventTime: EventTime, format: TrackFormat?, details: FormatDetails?) {}

    fun onVideoInputFormatChanged(eventTime: EventTime, format: TrackFormat?, details: FormatDetails?) {}

    fun onVideoDecoderReleased(eventTime: EventTime, decoderName: String) {}

    fun onSessionError(eventTime: EventTime, error: Exception?) {}
}

/** One event, told to one listener at a time. */
fun interface CollectorEvent {
    fun invoke(listener: AnalyticsListener)
}

/** Gives player events their event time and passes them to every listener in [listeners]. */
class AnalyticsCollector(@JvmField val player: PlayerCore) {
    @JvmField
    val queueTracker = analytics.MediaQueueTracker()

    @JvmField
    val listeners = CopyOnWriteArraySet<AnalyticsListener>()

    /**
     * Prefers the timeline recorded for periodKey. With no key, or no timeline recorded for it,
     * the player's current timeline is used.
     */
    fun eventTime(windowIndex: Int, periodKey: MediaPeriodKey?) = EventTime(
        SystemClock.elapsedRealtime(),
        periodKey?.let { queueTracker.timelines[it] } ?: player.currentTimeline(),
        windowIndex,
        periodKey,
    )

    fun readingPeriodEventTime(): EventTime {
        val key = queueTracker.readingKey
        // Without a reading period, or a recorded timeline for it, the event is placed in the
        // player's current window with no period.
        val timeline = key?.let { queueTracker.timelines[it] } ?: return eventTime(player.currentWindowIndex, null)
        // The window index comes from the period's own recorded timeline, which need not be the
        // player's current one.
        return eventTime(timeline.periods[timeline.indexOfPeriod(key.periodUid)].windowIndex, key)
    }

    fun currentEventTime() = readingPeriodEventTime()

    fun reportSessionError(windowIndex: Int, periodKey: MediaPeriodKey?, error: Exception?) {
        val eventTime = eventTime(windowIndex, periodKey)
        // The event time is taken once, so every listener sees the same timestamp.
        sendEvent(eventTime, 1024) { it.onSessionError(eventTime, error) }
    }

    fun sendEvent(eventTime: EventTime, eventFlag: Int, event: CollectorEvent) {
        // CopyOnWriteArraySet iterates over a snapshot, so a listener added or removed during
        // dispatch does not change who hears this event.
        listeners.forEach(event::invoke)
    }
}
