package channels

import engine.RawReply
import java.nio.ByteBuffer

/** The engine's binary messenger; the host (or a test playing it) implements it. */
interface Messenger {
    fun setMessageHandler(channel: String, handler: IncomingHandler?)
    fun send(channel: String, message: ByteBuffer?, callback: RawReply?)
}

fun interface IncomingHandler {
    fun onMessage(message: ByteBuffer?, reply: RawReply)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Any?
}

/**
 * Unlike IncomingHandler, it gets an already decoded message and answers through a ReplyTarget.
 */
fun interface MessageHandler {
    fun receive(message: Any?, reply: ReplyTarget)
}

fun interface ReplyTarget {
    fun reply(result: Any?)
}
