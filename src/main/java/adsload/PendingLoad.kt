package adsload

import java.util.concurrent.CompletableFuture

/** A pending ad load: waiters block on `get()`; only the first completion counts. */
class PendingLoad : CompletableFuture<Any?>() {
    /**
     * Once a value or failure has completed the future, later calls change nothing.
     */
    fun zzc(value: Any?) {
        complete(value)
    }
}
