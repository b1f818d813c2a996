package request

import work.BackoffPolicy
import work.Constraints
import work.WorkLogger
import work.WorkRequest
import workspec.TaskSpec
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Builds one work request; the worker class name is always one of its tags. */
abstract class RequestBuilder(workerClass: Class<*>) {
    /**
     * The id is a random UUID. nextSpec gives each further build a fresh one.
     */
    var spec = TaskSpec(UUID.randomUUID().toString(), workerClass.name)
    protected val tags = mutableSetOf(workerClass.name)

    /**
     * Stored in milliseconds: 2 minutes is 120000.
     */
    fun setInitialDelay(duration: Long, unit: TimeUnit): RequestBuilder = apply { spec.initialDelay = unit.toMillis(duration) }

    fun setConstraints(constraints: Constraints): RequestBuilder = apply { spec.constraints = constraints }

    /** The delay is kept between 10 s and 5 h, with a warning when it is changed. */
    fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit): RequestBuilder = apply {
        val millis = unit.toMillis(delay)
        // These are warnings only; the value is still clamped below. 18000000 ms is 5 h.
        if (millis > 18000000L) WorkLogger.get().warning(TaskSpec.TAG, "Backoff delay duration exceeds maximum value")
        if (millis < 10000L) WorkLogger.get().warning(TaskSpec.TAG, "Backoff delay duration less than minimum value")
        spec.backoffPolicy = policy
        // Clamped: 2 s becomes 10000 ms and 6 h becomes 18000000 ms.
        spec.backoffDelayDuration = millis.coerceIn(10000L, 18000000L)
    }

    fun addTag(tag: String): RequestBuilder = apply { tags.add(tag) }

    abstract fun build(): WorkRequest

    /** Hands out the spec built so far and carries on with a copy under a fresh id. */
    protected fun nextSpec(): TaskSpec = spec.also { spec = it.copy(id = UUID.randomUUID().toString()) }
}
