package scheduling

import com.google.firebase.messaging.WorkInitializer
import provider.CachingProvider
import provider.InstanceFactory
import schema.SchemaManagerFactory
import uploader.UploaderFactory

/** By constructor: the event store, the default scheduler (kind 0) or the transport runtime, with the parts it is made of. */
class SchedulingFactory private constructor(val parts: List<Any>) {
    /**
     * Two parts, in argument order: the schema manager, then the package-name provider.
     */
    constructor(schemaManager: SchemaManagerFactory, packageName: CachingProvider) : this(listOf(schemaManager, packageName))

    /**
     * Five parts, in argument order: executor first, guard last.
     */
    constructor(
        executor: CachingProvider,
        backendRegistry: CachingProvider,
        workScheduler: WorkSchedulerFactory,
        eventStore: CachingProvider,
        guard: CachingProvider,
        kind: Int
    ) : this(listOf(executor, backendRegistry, workScheduler, eventStore, guard))

    /**
     * Three parts, in order: the scheduler, the uploader, then the initializer.
     */
    constructor(scheduler: SchedulingFactory, uploader: UploaderFactory, initializer: WorkInitializer) : this(listOf(scheduler, uploader, initializer))
}

/** The upload backoff settings per event priority. */
class SchedulerConfigFactory

/** Schedules upload jobs for the stored events. */
class WorkSchedulerFactory(val context: InstanceFactory, val eventStore: CachingProvider, val config: SchedulerConfigFactory)
