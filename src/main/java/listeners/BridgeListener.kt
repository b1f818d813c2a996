package listeners

import app.bridge.PlatformBridge
import events.EventSink

/** Kind 0: the client's event listener for a kind-24 bridge; each event the client delivers goes to the sink in `secondary`. */
class BridgeListener(@JvmField val bridge: PlatformBridge, kind: Int) {
    /**
     * secondary must hold an EventSink, or the cast throws.
     */
    fun onEvent(event: Any?) = (bridge.secondary as EventSink).success(event)
}
