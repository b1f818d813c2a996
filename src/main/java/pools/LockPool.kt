package pools

import locks.WriteLock
import java.util.ArrayDeque

/** Kind 14: the pool of released write locks. */
class LockPool(kind: Int) {
    /**
     * ArrayDeque is unsynchronized, so concurrent use needs outside locking.
     */
    @JvmField val queue = ArrayDeque<WriteLock>()
}
