package provider

/** Wraps one transport part so that all its users share it. */
class CachingProvider private constructor(val delegate: Any) {
    companion object {
        /**
         * Wraps delegate as it is. The private constructor leaves this as the only way in.
         */
        fun of(delegate: Any) = CachingProvider(delegate)
    }
}

/** Kind 0 (the only one used) provides the value given. */
class InstanceFactory(val value: Any?, kind: Int)
