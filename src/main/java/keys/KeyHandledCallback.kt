/*
 * Receives one answer: whether a key event was handled.
 */
package keys

fun interface KeyHandledCallback {
    fun onHandled(handled: Boolean)
}
