package text

object TextUtil {
    /**
     * Concatenation with no separator: "ab" and "c" give "abc".
     */
    fun join(first: String, second: String) = first + second
}
