// Stand-in for Firebase Authentication: holds the signed-in user and the token result or error a caller sets.
package com.google.firebase.auth

import appcore.AppInstance
import authimpl.AppUserImpl
import authmodel.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth {
    @JvmField
    var currentUser: AppUserImpl? = null

    @JvmField
    var tokenResult: TokenResult? = null

    @JvmField
    var error: Exception? = null

    /** The user's ID token: fails with the error set here, else gives the token result set here. */
    fun h(user: AppUserImpl, forceRefresh: Boolean): Task<TokenResult?> {
        val source = TaskCompletionSource<TokenResult?>()
        error?.let { source.setException(it) } ?: source.setResult(tokenResult)
        return source.task
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance) = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }
    }
}
