package connector

import android.os.Bundle

interface EventConnector

/** Keeps every analytics event logged through it, in order. */
class EventConnectorImpl : EventConnector {
    @JvmField
    val logged = ArrayList<Triple<String, String, Bundle>>()

    fun logEvent(origin: String, name: String, params: Bundle) {
        // Adds under the list's own lock. Readers of logged must take the same lock to see a
        // consistent list.
        synchronized(logged) { logged.add(Triple(origin, name, params)) }
    }
}
