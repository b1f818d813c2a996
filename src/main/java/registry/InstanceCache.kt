package registry

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One app's registered handlers and listeners, kept in the shared [instances] registry. */
class InstanceCache {
    /**
     * Copy-on-write, so iteration sees a snapshot while listeners change.
     */
    val listeners = CopyOnWriteArrayList<Any>()

    fun reset() = listeners.clear()

    companion object {
        // Concurrent, so instances can be added and looked up from several threads.
        val instances: MutableMap<String, InstanceCache> = ConcurrentHashMap()
    }
}
