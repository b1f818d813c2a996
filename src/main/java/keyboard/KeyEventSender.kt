package keyboard

import channels.Messenger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class KeyCodes(@JvmField val physical: Long, @JvmField val logical: Long)

/** Sends synthesized key data to the engine and keeps the keys it reported as pressed (physical to logical). */
class KeyEventSender(private val messenger: Messenger) {
    @JvmField
    val pressed = HashMap<Long, Long>()

    fun sendKeyEvent(isDown: Boolean, physical: Long, logical: Long, eventTimeMs: Long) {
        if (isDown) pressed[physical] = logical else pressed.remove(physical)
        // Key data: character byte count, time in microseconds, type (0 down, 1 up), physical, logical, synthesized, device type.
        val data = ByteBuffer.allocateDirect(56).order(ByteOrder.LITTLE_ENDIAN)
        longArrayOf(0, eventTimeMs * 1000, if (isDown) 0 else 1, physical, logical, 1, 0).forEach { data.putLong(it) }
        messenger.send("flutter/keydata", data, null)
    }
}
