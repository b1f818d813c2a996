package tokens

/**
 * parse matches these names exactly and is case-sensitive.
 */
enum class TokenTypes {
    DEFAULT_APP_CHECK_TOKEN,
    UNKNOWN_APP_CHECK_TOKEN;

    companion object {
        /** Throws IllegalArgumentException for an unknown name. */
        fun parse(name: String) = valueOf(name)
    }
}
