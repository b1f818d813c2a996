package clients

import listeners.BridgeListener

class ClientHolder(@JvmField val client: EventClient)

/** A client that keeps the listeners registered for its events. */
class EventClient {
    /**
     * Listeners are kept in the order added, and adding one twice keeps both.
     */
    @JvmField val listeners = ArrayList<BridgeListener>()

    fun zzC(listener: BridgeListener) {
        listeners.add(listener)
    }
}
