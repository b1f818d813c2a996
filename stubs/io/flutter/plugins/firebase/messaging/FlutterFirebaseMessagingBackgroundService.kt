// Stand-in for the Flutter Firebase Messaging plugin's background service and executor.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField
        var w = FlutterFirebaseMessagingBackgroundExecutor()
    }
}

class FlutterFirebaseMessagingBackgroundExecutor {
    val intents = mutableListOf<Intent>()

    /** Records the intent and releases the service thread waiting on the latch. */
    fun f(intent: Intent, latch: CountDownLatch) {
        intents.add(intent)
        latch.countDown()
    }
}
