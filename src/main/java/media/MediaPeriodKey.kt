/*
 * Identifies a media period by uid, window sequence number and ad indices, which default to -1,
 * for media source listeners.
 */
package media

import loading.LoadInfo

data class MediaPeriodKey(
    @JvmField val periodUid: Any?,
    @JvmField val windowSequenceNumber: Long,
    @JvmField val adGroupIndex: Int = -1,
    @JvmField val adIndex: Int = -1,
)

interface MediaSourceListener {
    fun onMediaEvent(windowIndex: Int, periodKey: MediaPeriodKey?, info: LoadInfo?)
}
