package streaming

import java.io.OutputStream

class Track(@JvmField val uri: String)

class TrackRegistry {
    @JvmField
    val entries = HashMap<Int, Track>()
}

class TrackController {
    @JvmField
    val trackRegistry = TrackRegistry()
}

class StreamSession {
    @JvmField
    val controller = TrackController()

    @JvmField
    var tracksChanged = false

    /**
     * A new session starts paused; only resume clears it here.
     */
    @JvmField
    var paused = true

    fun resume() {
        paused = false
    }
}

class StreamClient(@JvmField val session: StreamSession) {
    @JvmField
    var sessionId: String? = null
}

class ResponseOwner(@JvmField val client: StreamClient)

class ResponseHandler(@JvmField val owner: ResponseOwner)

/** A SETUP reply and the track it set up, if any. */
class SetupResponse(private val track: Track?, private val index: Int) {
    /**
     * Null when the reply set up no track.
     */
    fun trackDetails() = track

    fun trackIndex() = index
}

/** Hears that a packet could not be written while the channel was open. */
fun interface SendFailureListener {
    fun onSendingFailed(bytes: ByteArray?, error: Exception)
}

/** Who owns the packet channel: whether it is closed and who hears of send failures. */
class ChannelOwner(@JvmField val listener: SendFailureListener) {
    /**
     * Starts open; send failures are reported to the listener only while this stays false.
     */
    @JvmField
    var closed = false
}

class PacketWriter(@JvmField val output: OutputStream, @JvmField val owner: ChannelOwner)
