/*
 * Caps reads from a wrapped stream at a byte budget and reports end of stream once the budget is
 * spent.
 */
package com.google.firebase.messaging

import java.io.FilterInputStream
import java.io.InputStream

/** A stream over [input] that ends after [remaining] bytes. */
class LimitedInputStream(input: InputStream, private var remaining: Long) : FilterInputStream(input) {
    override fun read(): Int {
        if (remaining == 0L) return -1
        val value = super.read()
        if (value != -1) remaining--
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining == 0L) return -1
        // Asks for at most the remaining budget; for example, len 100 with 30 bytes left reads at
        // most 30.
        val count = super.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (count != -1) remaining -= count
        return count
    }
}
