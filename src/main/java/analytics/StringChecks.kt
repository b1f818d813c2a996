/*
 * A static null-or-empty string check: null and "" both give true.
 */
package analytics

object StringChecks {
    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
