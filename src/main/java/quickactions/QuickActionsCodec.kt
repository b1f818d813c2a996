package quickactions

import webview.DefaultCodec
import java.nio.ByteBuffer

/** The quick-actions channel codec: the standard codec, where a shortcut-item record (type 128) decodes to its field list. */
object QuickActionsCodec : DefaultCodec(2) {
    /**
     * A type-128 record is followed by an ordinary value, the field list. Other types use the
     * standard decoding.
     */
    override fun readValueOfType(type: Int, buffer: ByteBuffer): Any? =
        if (type == 128) readValue(buffer) else super.readValueOfType(type, buffer)
}
