package adapters

import keys.KeyHandledCallback

/** Kind 26: hands the framework's answer to a key event back to the caller's callback. */
class CallbackAdapter(private val callback: KeyHandledCallback, kind: Int) {
    /**
     * Passes the framework's handled flag on unchanged; kind is not stored.
     */
    fun onFrameworkResponse(handled: Boolean) = callback.onHandled(handled)
}
