package transport

import provider.CachingProvider
import provider.InstanceFactory
import schema.SchemaManagerFactory
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The transport's executor: one background thread. */
object ExecutorFactory {
    /**
     * A single thread, so work given to it runs in submission order.
     */
    val instance: Executor = Executors.newSingleThreadExecutor()
}

/** The wired parts of the transport runtime. */
class TransportComponent {
    /**
     * Reading any of these before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var executor: CachingProvider
    lateinit var applicationContext: InstanceFactory
    lateinit var backendRegistry: CachingProvider
    lateinit var schemaManager: SchemaManagerFactory
    lateinit var eventStore: CachingProvider
    lateinit var transportRuntime: CachingProvider
}
