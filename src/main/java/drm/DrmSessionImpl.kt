package drm

import android.os.Handler
import android.os.Looper

/** The platform DRM that a session provisions; the player's caller supplies it. */
interface MediaDrmAccess {
    /**
     * Produces the request data and default URL that are sent to the provisioning server.
     */
    fun getProvisionRequest(): ProvisionRequest

    fun provideProvisionResponse(response: ByteArray)
}

/** The caller's side: runs a provisioning request against its server and hears of session errors. */
interface DrmCallback {
    /**
     * Blocks until the server answers; a thrown exception counts as a provisioning failure.
     */
    fun executeProvisionRequest(request: ProvisionRequest): ByteArray

    fun onSessionError(error: Exception, errorSource: Int)
}

class ProvisionRequest(@JvmField val data: ByteArray, @JvmField val defaultUrl: String)

class RequestTask(taskId: Long, allowRetry: Boolean, startTimeMs: Long, @JvmField val request: Any?)

class DrmSessionImpl(@JvmField val mediaDrm: MediaDrmAccess, private val callback: DrmCallback, looper: Looper) {
    @JvmField var currentProvisionRequest: ProvisionRequest? = null

    /** Message what=1 carries a RequestTask for provisioning. */
    @JvmField val requestHandler = Handler(looper) { message ->
        message.what == 1 && provision((message.obj as RequestTask).request as ProvisionRequest)
    }

    /**
     * Always returns true so the handler treats the message as consumed. Failures go to the
     * callback rather than being thrown on the looper thread.
     */
    private fun provision(request: ProvisionRequest): Boolean {
        val response = try {
            callback.executeProvisionRequest(request)
        } catch (e: Exception) {
            // A failed server request never reaches the DRM and is reported as source 3.
            onProvisionError(e, 3)
            return true
        }
        try {
            mediaDrm.provideProvisionResponse(response)
        } catch (e: Exception) {
            // The DRM rejecting the response is reported as source 1.
            onProvisionError(e, 1)
        }
        return true
    }

    /** [errorSource] 1: the DRM framework threw; 3: provisioning failed. */
    fun onProvisionError(error: Exception, errorSource: Int) = callback.onSessionError(error, errorSource)
}
