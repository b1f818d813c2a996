package schema

import provider.InstanceFactory

/** The event-store database helper of the given context. */
class SchemaManagerFactory(val context: InstanceFactory)
