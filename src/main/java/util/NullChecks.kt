/*
 * Returns the value unchanged, or throws NullPointerException with the message when it is null.
 */
package util

object NullChecks {
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
