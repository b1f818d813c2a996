package settings

import systemchannels.ConfigSnapshot
import java.util.concurrent.ConcurrentLinkedQueue

/** Configuration snapshots sent and not yet answered. */
class ConfigQueue {
    /**
     * A concurrent queue, so snapshots can be added and removed from different threads without a
     * lock.
     */
    @JvmField val queue = ConcurrentLinkedQueue<ConfigSnapshot>()
}
