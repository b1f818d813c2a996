/*
 * Pairs a reentrant lock with a count of threads interested in it.
 */
package locks

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class WriteLock {
    @JvmField val lock: Lock = ReentrantLock()
    @JvmField var interestedThreads = 0
}
