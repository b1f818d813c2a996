/*
 * Runs method calls over a messenger with a JSON wire format. setHandler decodes each incoming
 * message into a MethodCall and gives the handler a MethodResult. Its success sends a one-element
 * JSON array back through the raw reply, error sends a three-element array, and notImplemented
 * sends null. JsonCodec does the encoding and decoding in both directions.
 */
package channels

import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/** A method-call channel: calls arrive through [codec], and each answer goes back through the raw reply. */
class CallChannel(private val messenger: Messenger, private val name: String, private val codec: JsonCodec, taskQueue: Any?) {
    fun setHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                IncomingHandler { message, reply ->
                    handler.onMethodCall(
                        codec.decodeMethodCall(message),
                        object : MethodResult {
                            override fun success(result: Any?) = reply.send(codec.encodeSuccessEnvelope(result))

                            override fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?) =
                                reply.send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                            override fun notImplemented() = reply.send(null)
                        },
                    )
                }
            },
        )
    }
}

/** The JSON codec: values as UTF-8 JSON, calls as {"method","args"}, answers as [result] or [code, message, details]. */
object JsonCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // Null encodes to no buffer at all, not to a JSON null.
        if (message == null) return null
        val wrapped = JSONObject.wrap(message)
        // A bare string is quoted so the bytes are valid JSON text; the text is encoded as UTF-8.
        return ByteBuffer.wrap((if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()).toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { JSONTokener(String(ByteArray(it.remaining()).also { bytes -> it.get(bytes) })).nextValue() }

    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val call = decodeMessage(message) as JSONObject
        // A missing or JSON-null "args" field becomes null arguments; a missing "method" throws
        // JSONException.
        return MethodCall(call.getString("method"), call.opt("args").takeIf { it != JSONObject.NULL })
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer? = encodeMessage(JSONArray().put(JSONObject.wrap(result)))

    fun encodeErrorEnvelope(code: String?, message: String?, details: Any?): ByteBuffer? =
        encodeMessage(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))
}
