package work

import pending.PendingFuture

/** Runs one unit of work; its result future carries cancellation to dependants. */
class WorkRunner {
    val futureResult = PendingFuture()
}
