package loading

import java.util.concurrent.atomic.AtomicLong

/**
 * Atomic, so concurrent increments never hand two loads the same id.
 */
object LoadIds {
    /** The source of unique load-task ids. */
    @JvmField val nextId = AtomicLong()
}
