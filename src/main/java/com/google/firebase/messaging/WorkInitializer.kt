package com.google.firebase.messaging

import provider.CachingProvider
import scheduling.WorkSchedulerFactory

/** The transport's work initializer: its executor, event store, work scheduler and guard. */
class WorkInitializer {
    /**
     * Each field must be assigned before it is first read, or lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var executor: CachingProvider
    lateinit var eventStore: CachingProvider
    lateinit var workScheduler: WorkSchedulerFactory
    lateinit var guard: CachingProvider
}
