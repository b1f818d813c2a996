package keyboard

import channels.Messenger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class KeyCodes(@JvmField val physical: Long, @JvmField val logical: Long)

/** Sends synthesized key data to the engine on "flutter/keydata". */
class KeyEventSender(private val messenger: Messenger) {
    fun sendKeyEvent(isDown: Boolean, physical: Long, logical: Long, eventTimeMs: Long) {
        // Key data: character byte count, time in microseconds, type (0 down, 1 up), physical, logical, synthesized, device type.
        val data = ByteBuffer.allocateDirect(56).order(ByteOrder.LITTLE_ENDIAN)
        // Seven longs fill the 56 bytes. The character byte count is 0, so no character data
        // follows, and synthesized is always 1.
        longArrayOf(0, eventTimeMs * 1000, if (isDown) 0 else 1, physical, logical, 1, 0).forEach { data.putLong(it) }
        // flip moves the position back to 0 so the engine reads the buffer from its start.
        messenger.send("flutter/keydata", data.flip(), null)
    }
}
