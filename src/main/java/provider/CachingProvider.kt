package provider

/** Wraps one transport part so that all its users share it; a part already wrapped is returned as it is. */
class CachingProvider private constructor(val delegate: Any) {
    companion object {
        @JvmStatic
        fun of(delegate: Any) = delegate as? CachingProvider ?: CachingProvider(delegate)
    }
}

/** Kind 0 (the only one used) provides the value given. */
class InstanceFactory(val value: Any?, kind: Int)
