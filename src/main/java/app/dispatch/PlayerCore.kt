/*
 * Holds the player's mutable playback state, which analytics code reads: the timeline and the
 * current window, period and ad indexes.
 */
package app.dispatch

import player.Timeline
import player.TrackFormat
import video.AnalyticsCollector

/** The player: its timeline, current position and the collector of its analytics events. */
class PlayerCore {
    /**
     * This is built with the player itself, so the collector exists as soon as the player does;
     * analyticsCollector returns this same instance.
     */
    @JvmField
    val eventCollector = AnalyticsCollector(this)

    @JvmField
    var videoFormat: TrackFormat? = null

    @JvmField
    var timeline = Timeline(emptyList())

    @JvmField
    var currentWindowIndex = 0

    @JvmField
    var currentPeriodIndex = 0

    @JvmField
    var currentAdGroupIndex = -1

    @JvmField
    var currentAdIndex = -1

    val analyticsCollector get() = eventCollector

    fun currentTimeline() = timeline
}

class PlayerEventRelay(@JvmField val eventCollector: AnalyticsCollector)

class PlaybackInternals(@JvmField val eventCollector: AnalyticsCollector)

class FormatDetails
