package modelloader

import android.content.Context
import android.content.res.Resources
import java.io.IOException

/** Turns a model (a resource id, a Uri ...) into data that can be loaded. */
interface ModelLoader

/**
 * Builds the loader for one model class and data class pair.
 */
fun interface MultiLoaderFactory {
    fun build(modelClass: Class<*>, dataClass: Class<*>): ModelLoader
}

fun interface LoaderFactory {
    fun build(multiFactory: MultiLoaderFactory): ModelLoader
}

/** Opens and closes raw resources as one data class. */
interface ResourceOpener {
    fun getDataClass(): Class<*>

    /**
     * theme may be null. The result is what close later receives.
     */
    fun open(resources: Resources, resId: Int, theme: Resources.Theme?): Any

    /**
     * Releases data from open, and may throw IOException.
     */
    @Throws(IOException::class)
    fun close(data: Any)
}

/** Loads resources: source is the ResourceOpener for resource ids, or the resource-id loader that android.resource Uris go to. */
class ContextResourceLoader(context: Context?, source: Any) : ModelLoader

/** Kind 1 loads content Uris through the context's ContentResolver. */
class ContextUriLoader(context: Context?, kind: Int) : ModelLoader
