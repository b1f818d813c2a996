package listeners

import app.bridge.PlatformBridge

/** Kind 0: the client's event listener for a kind-24 bridge (sink in `secondary`, ids in `primary`). */
class BridgeListener(@JvmField val bridge: PlatformBridge, @JvmField val kind: Int)
