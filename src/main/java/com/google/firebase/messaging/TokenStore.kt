package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.cloudmessaging.Rpc
import executors.CompletableResult

/** Holds the result of a Callable submitted to the messaging executor. */
class ResultHolder(@JvmField val result: CompletableResult)

/** The messaging registration token, cached in prefs for a week. */
class TokenStore(private val context: Context, private val senderId: String) {
    fun getToken(): String? {
        val prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val stored = prefs.getString("token", null)
        // 604,800,000 ms is seven days; a missing timestamp reads as 0, so the stored token counts
        // as expired.
        if (stored != null && now - prefs.getLong("timestamp", 0) < 604_800_000L) return stored
        val token = Rpc.register(senderId)
        // The timestamp is the time taken before registering. apply writes to disk later, but
        // later reads in this process see the new values at once.
        prefs.edit().putString("token", token).putLong("timestamp", now).apply()
        return token
    }
}
