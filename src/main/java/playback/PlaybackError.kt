/*
 * An IOException for playback failures, made from a message or from a cause.
 */
package playback

import java.io.IOException

open class PlaybackError : IOException {
    constructor(message: String?) : super(message)

    constructor(cause: Throwable?) : super(cause)
}
