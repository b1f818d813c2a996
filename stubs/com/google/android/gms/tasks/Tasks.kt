// Stand-in for Google Play services' Task API.
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/** A result that arrives once: a value or an exception. */
class Task<T> internal constructor() {
    internal val done = CountDownLatch(1)
    internal var result: T? = null
    internal var exception: Exception? = null

    internal fun complete(value: T?, error: Exception?) = synchronized(this) {
        check(done.count > 0) { "Task is already complete" }
        result = value
        exception = error
        done.countDown()
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T?) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}

object Tasks {
    /** Blocks until [task] completes; returns its value or throws its failure wrapped in ExecutionException. */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    @Suppress("UNCHECKED_CAST")
    fun <T> await(task: Task<T>): T {
        // Unlike Play services, which throws IllegalStateException on the main thread, this blocks
        // on any thread.
        task.done.await()
        task.exception?.let { throw ExecutionException(it) }
        return task.result as T
    }

    @JvmStatic
    fun <T> call(executor: Executor, callable: Callable<T>): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
