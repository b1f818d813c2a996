/*
 * Media-parsing helpers: bit and byte readers over a byte array, conversions between milliseconds
 * and microseconds that keep the unset marker, handler creation, and argument checks.
 */
package media

import android.os.Handler
import android.os.Looper

/** Reads bits from [data], most significant first. */
class BitReader(@JvmField val data: ByteArray, limit: Int) {
    private var position = 0

    fun setPosition(bitPosition: Int) {
        position = bitPosition
    }

    fun skipBits(count: Int) {
        position += count
    }

    fun readBits(count: Int): Int {
        var value = 0
        repeat(count) {
            // Takes byte position/8, shifts bit (7 - position%8) down and appends it. For example,
            // with data 0xA0, readBits(3) gives binary 101 = 5.
            value = (value shl 1) or ((data[position shr 3].toInt() shr (7 - (position and 7))) and 1)
            position++
        }
        return value
    }
}

class ByteReader(@JvmField val data: ByteArray) {
    private var position = 0

    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun skipBytes(count: Int) {
        position += count
    }

    fun bytesLeft() = data.size - position

    fun readBytes(offset: Int, target: ByteArray, length: Int) {
        System.arraycopy(data, position, target, offset, length)
        position += length
    }
}

object MediaUtil {
    /** The "time unset" marker; the conversions leave it as it is. */
    const val TIME_UNSET = -9223372036854775807L

    /**
     * Uses the calling thread's looper, or the main looper when the thread has none.
     */
    @JvmStatic
    fun createHandler(callback: Handler.Callback?) = Handler(Looper.myLooper() ?: Looper.getMainLooper(), callback)

    /**
     * For example, 5 ms gives 5000 µs. usToMs truncates, so 1999 µs gives 1 ms.
     */
    @JvmStatic
    fun msToUs(ms: Long) = if (ms == TIME_UNSET) ms else ms * 1000

    @JvmStatic
    fun usToMs(us: Long) = if (us == TIME_UNSET) us else us / 1000
}

object StateChecks {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()

    @JvmStatic
    fun checkArgument(condition: Boolean) = require(condition)

    @JvmStatic
    fun checkState(condition: Boolean) = check(condition)
}

object Texts {
    @JvmStatic
    fun concat(vararg parts: String?) = parts.joinToString("")
}

/** Adjusts stream timestamps; the TS readers receive it in `init`. */
class TimeOffset
