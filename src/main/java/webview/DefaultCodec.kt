/*
 * Encodes and decodes messages in a tagged binary format. Each value starts with a type byte,
 * sizes take one, three or five bytes, numbers are little-endian, and doubles are padded to 8-byte
 * offsets. ProxyApiRegistrar extends the codec with type 128 so shared instances travel as numeric
 * identifiers. WebViewClientApi sends WebView events with that codec and maps each reply to a
 * Result. The SSL certificate classes read one certificate field per call and wrap either the
 * answer or the error in a list.
 */
package webview

import android.net.http.SslCertificate
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.MessageChannel
import channels.MessageCodec
import channels.MessageHandler
import channels.Messenger
import channels.ReplyTarget
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Flutter's standard message codec; a subclass adds value types through [writeExtra] and [readValueOfType]. */
open class DefaultCodec(kind: Int) : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message encodes to a null buffer, not to a type-0 byte.
        if (message == null) return null
        val out = ByteArrayOutputStream()
        writeValue(out, message)
        return ByteBuffer.wrap(out.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    protected fun writeValue(out: ByteArrayOutputStream, value: Any?) {
        // Short and Byte are written as four-byte ints and Float as a double, so they decode as
        // Int and Double.
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> { out.write(3); writeLittleEndian(out, (value as Number).toLong(), 4) }
            is Long -> { out.write(4); writeLittleEndian(out, value, 8) }
            is Float, is Double -> {
                out.write(6)
                // Zeros pad the message so the double starts at a multiple of 8. Example: with 5
                // bytes written including the tag, 3 zeros follow and the double starts at 8.
                while (out.size() % 8 != 0) out.write(0)
                writeLittleEndian(out, (value as Number).toDouble().toRawBits(), 8)
            }
            is String -> writeBytes(out, 7, value.toByteArray())
            is ByteArray -> writeBytes(out, 8, value)
            is List<*> -> { out.write(12); writeSize(out, value.size); value.forEach { writeValue(out, it) } }
            is Map<*, *> -> {
                out.write(13)
                writeSize(out, value.size)
                // Each entry is written as a key followed by its value, matching the paired
                // readValue calls in type 13.
                value.forEach { (key, item) -> writeValue(out, key); writeValue(out, item) }
            }
            else -> writeExtra(out, value)
        }
    }

    protected open fun writeExtra(out: ByteArrayOutputStream, value: Any): Unit = throw IllegalArgumentException("Unsupported value: $value")

    /**
     * Masking the type byte makes tags 128 to 255 read as positive ints.
     */
    protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get().toInt() and 0xff, buffer)

    protected open fun readValueOfType(type: Int, buffer: ByteBuffer): Any? = when (type) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        // Skips to the next multiple of 8, mirroring the write padding. Position 5 moves to 8, and
        // position 8 stays.
        6 -> { buffer.position((buffer.position() + 7) / 8 * 8); buffer.double }
        // Strings are UTF-8 in both directions, the Kotlin default for toByteArray and
        // String(ByteArray).
        7 -> String(readBytes(buffer))
        8 -> readBytes(buffer)
        12 -> MutableList(readSize(buffer)) { readValue(buffer) }
        13 -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, bytes: Int) {
        // The low byte is written first, and write keeps only the lowest 8 bits of each shifted
        // value. Example: 258 in 2 bytes gives 0x02, 0x01.
        for (i in 0 until bytes) out.write((value shr 8 * i).toInt())
    }

    private fun writeSize(out: ByteArrayOutputStream, size: Int) {
        when {
            // Example: 10 is a single byte, while 300 becomes 254 followed by 0x2C, 0x01.
            size < 254 -> out.write(size)
            size <= 0xffff -> { out.write(254); writeLittleEndian(out, size.toLong(), 2) }
            else -> { out.write(255); writeLittleEndian(out, size.toLong(), 4) }
        }
    }

    private fun writeBytes(out: ByteArrayOutputStream, type: Int, bytes: ByteArray) {
        out.write(type)
        writeSize(out, bytes.size)
        out.write(bytes)
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> size
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(readSize(buffer)).also { buffer.get(it) }
}

/** Keeps the instances shared with Dart under identifiers; its codec sends one as type 128 plus its identifier. */
class ProxyApiRegistrar(val messenger: Messenger) {
    val instances = HashMap<Long, Any>()

    private val instanceCodec = object : DefaultCodec(1) {
        override fun writeExtra(out: ByteArrayOutputStream, value: Any) {
            out.write(128)
            // The identifier follows the 128 tag as a standard value, so it is encoded as a type-4
            // Long.
            writeValue(out, identifierOf(value))
        }

        // Type 128 reads the identifier and looks it up; an identifier not in the map decodes to
        // null.
        override fun readValueOfType(type: Int, buffer: ByteBuffer): Any? =
            if (type == 128) instances[(readValue(buffer) as Number).toLong()] else super.readValueOfType(type, buffer)
    }

    fun getCodec(): MessageCodec = instanceCodec

    /**
     * Finds an instance by identity with a linear scan. An instance not found gets the current map
     * size as its identifier, so the first two new ones get 0 and 1.
     */
    fun identifierOf(instance: Any): Long =
        instances.entries.firstOrNull { it.value === instance }?.key ?: instances.size.toLong().also { instances[it] = instance }
}

class SslCertificateApi(val registry: ProxyApiRegistrar?) {
    /** Field 0 issued-by name, 1 issued-to name, 2 not-after and 3 not-before in ms since epoch, 4 the X509 certificate. */
    fun read(certificate: SslCertificate, field: Int): Any? = when (field) {
        0 -> certificate.issuedBy.dName
        1 -> certificate.issuedTo.dName
        2 -> certificate.validNotAfterDate.time
        3 -> certificate.validNotBeforeDate.time
        else -> certificate.x509Certificate
    }
}

/** Answers a call [certificate] with [result], or with [code, message, details] when reading fails. */
class SslCertificateHandler(private val api: SslCertificateApi, private val index: Int) : MessageHandler {
    override fun receive(message: Any?, reply: ReplyTarget) {
        reply.reply(
            try {
                // The first argument must be an SslCertificate; a failed cast is caught like any
                // other error.
                listOf(api.read((message as List<*>)[0] as SslCertificate, index))
            } catch (error: Throwable) {
                listOf(error.javaClass.simpleName, error.toString(), null)
            },
        )
    }
}

/** The WebView client whose events go to Dart through [api]. */
class WebViewClientProxy(val api: WebViewClientApi) : WebViewClient()

/** Sends WebViewClient events on the plugin's Dart channels, naming the proxy, view and request instances. */
class WebViewClientApi(val registrar: ProxyApiRegistrar) {
    /**
     * The proxy, view and request are not standard types, so they go through writeExtra as
     * instance identifiers.
     */
    fun onClientCertRequest(proxy: WebViewClientProxy, view: WebView?, request: ClientCertRequest?, callback: (Result<Unit>) -> Unit) =
        send("onReceivedClientCertRequest", listOf(proxy, view, request), callback)

    fun onResourceRequest(proxy: WebViewClientProxy, view: WebView?, request: WebResourceRequest?, callback: (Result<Unit>) -> Unit) =
        send("requestLoading", listOf(proxy, view, request), callback)

    private fun send(method: String, arguments: List<Any?>, callback: (Result<Unit>) -> Unit) {
        val name = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method"
        MessageChannel(registrar.messenger, name, registrar.getCodec(), null).send(arguments) { reply ->
            // A one-element list is success; [code, message, details] or no answer at all is a failure.
            callback(if (reply is List<*> && reply.size < 2) Result.success(Unit) else Result.failure(IllegalStateException("$name answered $reply")))
        }
    }
}

/** The callback of a Dart event whose answer is not needed: kind 2 ignores it. */
class ReplyCallback(kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {}
}
