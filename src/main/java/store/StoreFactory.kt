package store

import provider.InstanceFactory

/** Kind 0 (the only one used): the context's package name, recorded with the stored events. */
class StoreFactory(val context: InstanceFactory, kind: Int)
