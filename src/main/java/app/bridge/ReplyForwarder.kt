package app.bridge

import channels.ReplyTarget
import engine.RawReply

/** Encodes a handler's answer with the channel's codec and sends it back to the engine. */
class ReplyForwarder(@JvmField val bridge: PlatformBridge, @JvmField val rawReply: RawReply) : ReplyTarget {
    override fun reply(result: Any?) {
        // The bridge's secondary must be a MessageChannel, whose codec encodes the result.
        rawReply.send((bridge.secondary as MessageChannel).codec.encodeMessage(result))
    }
}
