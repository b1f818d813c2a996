package cleanup

import java.util.concurrent.ConcurrentHashMap

/** The listeners a plugin keeps per Firebase app name. */
class PluginState {
    /**
     * A concurrent map, so listeners can be added and cleared from different threads.
     */
    val listeners = ConcurrentHashMap<String, Any>()

    fun clear() = listeners.clear()
}
