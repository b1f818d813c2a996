package components

import inject.ValueProvider
import java.util.concurrent.ConcurrentHashMap

/** Called once with the provider when it arrives. */
fun interface DeferredHandler {
    fun handle(provider: ValueProvider)
}

/** A set of provided values; providers are parked until the set is resolved. */
class PendingSet {
    /**
     * Null until the set is resolved; volatile so readers on other threads see the resolved set.
     */
    @Volatile
    var values: MutableSet<Any?>? = null
    /**
     * A concurrent set, so providers can be parked from several threads without a lock.
     */
    val providers: MutableSet<ValueProvider> = ConcurrentHashMap.newKeySet()
}
