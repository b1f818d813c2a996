/*
 * Loads the emoji font's bytes. FontMetadataLoader fetches the first font a provider returns for
 * its request, reads it into a ByteBuffer on executor, and reports the result to a LoaderCallback.
 * LoadCallback forwards either outcome and then shuts its thread pool down.
 */
package emoji

import android.content.Context
import android.provider.FontRequest
import android.provider.FontsContract
import callbacks.LoaderCallback
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface MetadataRepoLoader {
    fun load(callback: LoaderCallback)
}

/** Fetches the emoji font from a font provider on [executor]. */
class FontMetadataLoader(private val context: Context, private val request: FontRequest) : MetadataRepoLoader {
    @JvmField
    val lock = Any()

    @JvmField
    var executor: Executor? = null

    override fun load(callback: LoaderCallback) {
        // executor must be set before load is called, or the !! throws. It is read under lock, but
        // the task runs outside the lock.
        synchronized(lock) { executor!! }.execute {
            val fontData = try {
                val font = FontsContract.fetchFonts(context, null, request).fonts.first()
                context.contentResolver.openInputStream(font.uri)!!.use { ByteBuffer.wrap(it.readBytes()) }
            } catch (e: Throwable) {
                // Any failure goes to onFailed and skips onLoaded, including an empty font list
                // (from first()) or a null stream (from !!).
                return@execute callback.onFailed(e)
            }
            callback.onLoaded(fontData)
        }
    }
}

/** Passes the outcome on to [callback], then shuts [executor] down so the loading thread ends. */
class LoadCallback(private val callback: LoaderCallback?, private val executor: ThreadPoolExecutor?) : LoaderCallback {
    override fun onLoaded(fontData: ByteBuffer) = try {
        callback!!.onLoaded(fontData)
    } finally {
        executor!!.shutdown()
    }

    override fun onFailed(error: Throwable?) = try {
        callback!!.onFailed(error)
    } finally {
        executor!!.shutdown()
    }
}
