package rootcheck

/**
 * An unset PATH adds nothing. Empty entries are dropped, and "/usr/bin" becomes "/usr/bin/".
 */
object RootPaths {
    /**
     * These come before the PATH entries, so distinct keeps them first.
     */
    private val knownPaths = listOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
        "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
        "/system/xbin/", "/cache/", "/data/", "/dev/"
    )

    /** The usual superuser-binary directories plus each PATH directory, each ending in "/", without duplicates. */
    fun all(): List<String> =
        (knownPaths + System.getenv("PATH").orEmpty().split(":").filter { it.isNotEmpty() }.map { it.trimEnd('/') + "/" }).distinct()
}
