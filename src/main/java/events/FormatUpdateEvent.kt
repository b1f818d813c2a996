/*
 * Passes a video input format change, with its format and details, to an analytics listener.
 */
package events

import app.dispatch.FormatDetails
import player.TrackFormat
import video.AnalyticsListener
import video.CollectorEvent
import video.EventTime

class FormatUpdateEvent(private val eventTime: EventTime, private val format: TrackFormat?, private val details: FormatDetails?) :
    CollectorEvent {
    override fun invoke(listener: AnalyticsListener) = listener.onVideoInputFormatChanged(eventTime, format, details)
}
