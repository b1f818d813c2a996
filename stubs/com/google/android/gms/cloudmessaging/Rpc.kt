// Stand-in for Google Play services' messaging registration RPC.
package com.google.android.gms.cloudmessaging

import java.io.IOException

object Rpc {
    val requests = mutableListOf<String>()
    var token: String? = null
    var error: IOException? = null

    /** Records the sender id, then throws the error a test set or returns the token it set. */
    @Synchronized
    fun register(senderId: String): String {
        requests.add(senderId)
        error?.let { throw it }
        return token ?: throw IOException("SERVICE_NOT_AVAILABLE")
    }
}
