// Stand-in for Firebase Cloud Messaging: keeps the auto-init flag.
package com.google.firebase.messaging

class FirebaseMessaging {
    class AutoInit {
        @Volatile
        var enabled = false

        fun g() = enabled
    }

    @JvmField
    val e = AutoInit()

    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun c() = instance
    }
}
