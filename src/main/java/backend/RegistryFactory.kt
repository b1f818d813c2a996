package backend

import creation.CreationContextFactory
import provider.InstanceFactory

/** Kind 14 (the only one used): the registry of transport backends. The flag is not used. */
class RegistryFactory(val context: InstanceFactory, val creationContextFactory: CreationContextFactory, kind: Int, flag: Boolean)
