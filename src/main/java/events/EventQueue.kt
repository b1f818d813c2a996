/*
 * Batches app events in memory by access token and application id, and posts them to the Graph
 * API. EventLogger builds an event's JSON and hands it to the single scheduler thread as a
 * TaskDispatcher of kind 26. EventQueue.flush drains the collection and posts one request per
 * pair. A batch that fails is handed back to the scheduler as kind 27. flushTask runs a timed
 * flush unless the flush mode is EXPLICIT_ONLY. EventPersistence merges a batch into a serialized
 * map in the app's files directory.
 */
package events

import android.os.Bundle
import android.util.Log
import app.tasks.TaskDispatcher
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import org.json.JSONArray
import org.json.JSONObject
import sdkcompat.SdkCompanion

enum class FlushMode { AUTO, EXPLICIT_ONLY }

enum class FlushReason { TIMER, EVENT_THRESHOLD }

/** The batching key: access token string and application id. */
data class AppTokenPair(val accessToken: String?, val applicationId: String) : Serializable

/** One app event as its JSON text. */
class LoggedEvent(val json: String) : Serializable

class EventBatch {
    val events = ArrayList<LoggedEvent>()

    /** Appends the event; a batch holds at most 1000, later ones are dropped. */
    @Synchronized
    fun add(event: LoggedEvent) {
        // A full batch ignores further events: with 1000 stored, the 1001st is dropped.
        if (events.size < 1000) events.add(event)
    }
}

class EventCollection {
    private val batches = HashMap<AppTokenPair, EventBatch>()

    /**
     * getOrPut creates an empty batch the first time a pair is seen. Because AppTokenPair is a
     * data class, pairs with an equal token and id share one batch.
     */
    @Synchronized
    fun eventsFor(pair: AppTokenPair) = batches.getOrPut(pair) { EventBatch() }

    @Synchronized
    fun eventCount() = batches.values.sumOf { it.events.size }

    @Synchronized
    fun takeAll(): Map<AppTokenPair, EventBatch> = HashMap(batches).also { batches.clear() }
}

object EventQueue {
    val collection = EventCollection()
    var scheduledFlush: ScheduledFuture<*>? = null
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    val flushTask = Runnable {
        scheduledFlush = null
        if (SdkCompanion.flushMode() != FlushMode.EXPLICIT_ONLY) flush(FlushReason.TIMER)
    }

    /** Sends every queued batch as one graph POST per pair; a failed batch is persisted. */
    fun flush(reason: FlushReason) {
        for ((pair, batch) in collection.takeAll()) {
            val body = JSONObject().put("event", "CUSTOM_APP_EVENTS").put("flush_reason", reason.name)
                .put("access_token", pair.accessToken).put("custom_events", JSONArray(batch.events.map { JSONObject(it.json) }))
            // A non-null error means the POST failed. The batch then goes back to the scheduler
            // thread as kind 27 instead of being lost here.
            if (SdkCompanion.newPostRequest(null, "${pair.applicationId}/activities", body, null).executeAndWait().error != null) {
                scheduler.execute(TaskDispatcher(27, pair, batch))
            }
        }
    }
}

/** Logs app events for one application id, batched with the current access token. */
class EventLogger(private val applicationId: String) {
    fun logInternal(params: Bundle?, eventName: String) {
        val json = JSONObject().put("_eventName", eventName).put("_logTime", System.currentTimeMillis() / 1000).put("_implicitlyLogged", "1")
        // Each bundle value is stored as its toString(), so numbers arrive as strings and a null
        // value becomes the text "null".
        params?.keySet()?.forEach { json.put(it, params.get(it).toString()) }
        val pair = AppTokenPair(SdkCompanion.tokenManager().currentToken?.token, applicationId)
        EventQueue.scheduler.execute(TaskDispatcher(26, pair, LoggedEvent(json.toString())))
    }
}

object EventPersistence {
    /** Appends the batch's events under its pair in the persisted-events file. */
    @Suppress("UNCHECKED_CAST")
    fun persist(pair: AppTokenPair, batch: EventBatch) {
        val file = File(SdkCompanion.context.filesDir, "AppEventsLogger.persistedevents")
        try {
            val stored = if (!file.exists()) HashMap()
            else ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<AppTokenPair, ArrayList<LoggedEvent>> }
            // New events are appended to any already stored under the pair, and the whole map is
            // then rewritten to the file.
            stored.getOrPut(pair) { ArrayList() }.addAll(batch.events)
            ObjectOutputStream(file.outputStream()).use { it.writeObject(stored) }
        } catch (e: Exception) {
            Log.w("EventPersistence", "Could not persist app events", e)
        }
    }
}
