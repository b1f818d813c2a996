package crash

import android.content.Context
import android.os.Build
import crashmodel.EventMetadata
import crashutil.SessionStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import metadata.MetadataStore
import org.json.JSONObject

typealias CrashReporter = CrashCore

/**
 * Pairs the controller with the counters for on-demand events.
 */
class CrashCore(val controller: CrashController, val counters: OnDemandCounters)

class OnDemandCounters {
    /**
     * Atomic so crash and reporting threads can count without a lock.
     */
    val recorded = AtomicInteger()
    val dropped = AtomicInteger()
}

/** The crash settings in force; a fatal event is handled only once they are set. */
interface SettingsProvider

/** Set while an uncaught exception is being handled. */
class CrashHandler {
    /**
     * Atomic so the flag can be tested and set across threads.
     */
    val handlingException = AtomicBoolean()
}

/** Keeps the open session and writes its start data, keys and events through the session store. */
class CrashController(private val context: Context, val metadata: MetadataStore) {
    var settingsProvider: SettingsProvider? = null
    var exceptionHandler: CrashHandler? = null
    val coordinator: SessionStore get() = metadata.sessionStore
    private val internalKeys = ConcurrentHashMap<String, String>()
    /**
     * Volatile because the crash path may read it on a different thread from the one that opened
     * the session.
     */
    @Volatile
    private var sessionId: String? = null

    fun currentSessionId() = sessionId

    /**
     * Both this controller and the metadata store take the new id before the start file is
     * written. startedAt is in seconds.
     */
    fun openSession(sessionId: String, isOnDemand: Boolean) {
        this.sessionId = sessionId
        metadata.sessionId = sessionId
        val start = JSONObject().put("app", context.packageName).put("os", Build.VERSION.RELEASE)
            .put("device", Build.MODEL).put("startedAt", System.currentTimeMillis() / 1000).put("onDemand", isOnDemand)
        coordinator.write(sessionId, "session-start", start.toString())
    }

    fun putInternalKey(key: String, value: String) {
        internalKeys[key] = value
        // Each call rewrites the whole internal-keys file with every key. Before a session is
        // open, keys are kept only in memory.
        sessionId?.let { coordinator.write(it, "internal-keys", JSONObject(internalKeys.toMap()).toString()) }
    }

    /** Writes a fatal event for the open session and marks the session finalized. */
    fun handleUncaughtException(settings: SettingsProvider, thread: Thread, ex: Throwable, isOnDemand: Boolean) {
        // Without an open session, the exception is not recorded.
        val id = sessionId ?: return
        val now = System.currentTimeMillis() / 1000
        // toMap takes a snapshot, so keys put after this call do not change the event.
        coordinator.persistEvent(ex, thread, if (isOnDemand) "on-demand" else "crash", EventMetadata(id, now, internalKeys.toMap()), true)
        // The finalized marker holds the same seconds timestamp as the event.
        coordinator.write(id, "finalized", now.toString())
    }
}
