package extensions

import java.lang.reflect.Constructor

/** Finds the constructor of an optional extension extractor. */
fun interface ConstructorSupplier {
    /**
     * Throws when the extension class cannot be found.
     */
    @Throws(ClassNotFoundException::class)
    fun getConstructor(): Constructor<*>
}
