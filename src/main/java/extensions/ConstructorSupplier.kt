package extensions

import extractor.StreamExtractor

import java.lang.reflect.Constructor

/** Finds the constructor of an optional extension extractor. */
fun interface ConstructorSupplier {
    @Throws(ClassNotFoundException::class)
    fun getConstructor(): Constructor<*>

    companion object {
        /** Looks up [className], which must implement StreamExtractor, and its constructor taking [parameterTypes]. */
        @JvmStatic
        fun forClass(className: String, vararg parameterTypes: Class<*>) = ConstructorSupplier {
            Class.forName(className).asSubclass(StreamExtractor::class.java).getConstructor(*parameterTypes)
        }
    }
}
