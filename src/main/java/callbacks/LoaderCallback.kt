package callbacks

import java.nio.ByteBuffer

/** Told how a background font load ended; the loader's caller implements it. */
interface LoaderCallback {
    fun onLoaded(fontData: ByteBuffer)

    /**
     * The error may be null, so a failure need not carry a cause.
     */
    fun onFailed(error: Throwable?)
}
