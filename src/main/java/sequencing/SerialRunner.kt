/*
 * Runs submitted runnables one at a time. execute queues each task, and scheduleNext pops the head
 * and hands it to the executor, both under the queue lock.
 */
package sequencing

import app.tasks.TaskDispatcher
import java.util.concurrent.Executor

class QueuedTask(val runnable: Runnable)

/** Runs queued tasks on [executor] one after another. */
class SerialRunner(private val executor: Executor) {
    private val queue = ArrayDeque<QueuedTask>()
    var active: QueuedTask? = null
    val scheduleNext = Runnable {
        synchronized(queue) {
            active = queue.removeFirstOrNull()
            active?.let { executor.execute(TaskDispatcher(29, this, it)) }
        }
    }

    fun execute(runnable: Runnable) = synchronized(queue) {
        queue.addLast(QueuedTask(runnable))
        // A task is started only when none is active; otherwise it waits in the queue.
        if (active == null) scheduleNext.run()
    }
}
