package renderer

import app.dispatch.PlayerCore

/** Passes renderer events on to the player's listener. */
class RendererEventRelay(@JvmField val listener: RendererListener)

/**
 * Holds the player whose listener gets the relayed events.
 */
class RendererListener(@JvmField val player: PlayerCore)
