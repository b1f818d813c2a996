package creation

import provider.InstanceFactory
import timing.Clock

/** What each transport backend is created with. */
class CreationContextFactory {
    /**
     * All three must be assigned before use, or lateinit throws.
     */
    lateinit var applicationContext: InstanceFactory
    lateinit var wallClock: Clock
    lateinit var monotonicClock: Clock
}
