package values

/** The target a kind-3 bridge holds. */
class BridgeTarget
