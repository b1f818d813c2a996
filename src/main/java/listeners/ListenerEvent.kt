package listeners

import video.AnalyticsListener
import video.CollectorEvent
import video.EventTime

/** An analytics event chosen by [kind]: 21 tells that the video decoder named by [payload] was released. */
class ListenerEvent(private val eventTime: EventTime, private val payload: Any?, private val kind: Int) : CollectorEvent {
    override fun invoke(listener: AnalyticsListener) {
        when (kind) {
            // For kind 21 the payload must be a String. Other kinds do nothing.
            21 -> listener.onVideoDecoderReleased(eventTime, payload as String)
        }
    }
}
