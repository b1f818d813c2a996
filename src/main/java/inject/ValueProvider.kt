package inject

fun interface ValueProvider {
    fun get(): Any?
}

interface InstanceFactory : ValueProvider

/** Computes its value on the first `get()` and hands the same value out after that. */
class LazyProvider<T>(init: () -> T) : ValueProvider {
    /**
     * Kotlin's default lazy is synchronized, so a successful init runs only once, even across
     * threads.
     */
    private val value by lazy(init)

    override fun get(): T = value
}
