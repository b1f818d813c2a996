/*
 * Creates a mutable one-entry map that callers can keep adding to.
 */
package collections

object MapUtil {
    fun mapWithEntry(key: String, value: Any?): MutableMap<String, Any?> = mutableMapOf(key to value)
}
