/*
 * Wraps a raw messenger channel so callers deal in decoded values rather than bytes. Outgoing
 * messages are encoded with the codec, and replies are decoded before they reach the ReplyTarget.
 * Incoming handlers are registered wrapped in a PlatformBridge.
 */
package app.bridge

import channels.MessageCodec
import channels.MessageHandler
import channels.Messenger
import channels.ReplyTarget
import engine.RawReply

/** A typed message channel: values go through [codec] on the [messenger] under [name]. */
class MessageChannel(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec,
    @JvmField val taskQueue: Any?,
) {
    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, handler?.let { PlatformBridge(2, this, it) })
    }

    fun send(message: Any?, reply: ReplyTarget?) {
        // With a null reply target, no raw callback is passed.
        messenger.send(name, codec.encodeMessage(message), reply?.let { RawReply { bytes -> it.reply(codec.decodeMessage(bytes)) } })
    }
}
