package tasks

import operation.OperationTracker
import work.ExistingWorkPolicy
import work.WorkRequest
import workimpl.UniqueWorkContinuation
import workimpl.WorkManagerCore

/** Kind 1 (the only one used): enqueues the request under name with KEEP on the calling thread. */
class EnqueueNewTask(
    private val request: WorkRequest,
    private val core: WorkManagerCore,
    private val name: String,
    private val operation: OperationTracker,
    kind: Int
) : Runnable {
    override fun run() {
        // A failure is stored in the result rather than thrown. KEEP leaves existing work under
        // the same name in place.
        operation.result = runCatching { UniqueWorkContinuation(core, name, ExistingWorkPolicy.KEEP, listOf(request)).enqueueNow() }
    }
}
