package executors

import android.os.StrictMode

/** The priority and StrictMode policy applied to each worker thread. */
class ThreadConfig(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

/** A result that settles once, with a value or a failure. */
class CompletableResult {
    private var done = false
    var value: Any? = null
        private set
    var failure: Exception? = null
        private set

    /**
     * Only the first complete or fail takes effect. Later calls are ignored, so value and failure
     * are never both set.
     */
    @Synchronized
    fun complete(value: Any?) {
        if (!done) this.value = value
        done = true
    }

    @Synchronized
    fun fail(e: Exception) {
        if (!done) failure = e
        done = true
    }
}
