/*
 * Holds the uploader's dependencies as late-initialized fields. Each one must be set before it is
 * read, or Kotlin throws UninitializedPropertyAccessException.
 */
package uploader

import provider.CachingProvider
import provider.InstanceFactory
import scheduling.WorkSchedulerFactory
import timing.Clock

/** Sends the stored events through their backends. */
class UploaderFactory {
    lateinit var context: InstanceFactory
    lateinit var backendRegistry: CachingProvider
    lateinit var eventStore: CachingProvider
    lateinit var workScheduler: WorkSchedulerFactory
    lateinit var executor: CachingProvider
    lateinit var guard: CachingProvider
    lateinit var clock: Clock
    lateinit var uptimeClock: Clock
    lateinit var metricsStore: CachingProvider
}
