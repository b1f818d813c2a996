package trimming

import android.view.KeyCharacterMap

fun interface StackTrimmer {
    fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement>
}

/** Kind 0 trims a stack to its first and last 512 frames; kind 1 combines dead-key accents with the next character. */
class MiddleOutTrimmer(kind: Int) : StackTrimmer {
    private var accent = 0

    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> =
        if (elements.size <= 1024) elements
        else elements.copyOfRange(0, 512) + elements.copyOfRange(elements.size - 512, elements.size)

    /** An accent code point is stored (merged with a stored one); a plain one is composed with the stored accent, which clears it. */
    fun combine(codePoint: Int): Char {
        var character = codePoint.toChar()
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            val plain = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            // Two accents in a row are merged into one stored accent.
            accent = if (accent != 0) KeyCharacterMap.getDeadChar(accent, plain) else plain
        } else if (accent != 0) {
            val combined = KeyCharacterMap.getDeadChar(accent, codePoint)
            // getDeadChar gives 0 when no composed character exists; the plain character is
            // returned then, and the accent is still cleared.
            if (combined > 0) character = combined.toChar()
            accent = 0
        }
        return character
    }
}
