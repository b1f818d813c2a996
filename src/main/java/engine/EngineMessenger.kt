package engine

import channels.Messenger
import java.nio.ByteBuffer

/** The engine-side messenger, as PlatformBridge names it. */
interface EngineMessenger : Messenger

/**
 * The reply bytes may be null.
 */
fun interface RawReply {
    fun send(reply: ByteBuffer?)
}
