package text

/** Kind 1: joins parts with [separator]. */
class LineJoiner(private val separator: String, kind: Int) {
    /**
     * Each part goes through toString, so a null part becomes "null"; no prefix or suffix is
     * added.
     */
    fun join(parts: Iterable<*>) = parts.joinToString(separator)
}
