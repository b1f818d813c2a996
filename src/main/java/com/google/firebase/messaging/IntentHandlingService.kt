package com.google.firebase.messaging

import android.app.Service
import android.content.Intent

/** A service base that handles each delivered intent synchronously. */
abstract class IntentHandlingService : Service() {
    /**
     * The intent may be null, so implementations must handle that case.
     */
    abstract fun handleIntent(intent: Intent?)
}
