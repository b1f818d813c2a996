package pending

import futures.CancelledMarker

/** A future's value slot: null while pending. */
class PendingFuture {
    @Volatile
    var value: Any? = null

    @Synchronized
    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Any non-null value, including an earlier cancel, means settled, so the call returns
        // false.
        if (value != null) return false
        value = CancelledMarker()
        return true
    }
}
