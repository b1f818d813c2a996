/*
 * Keeps crash sessions as files, one directory per session id, and writes each named file whole,
 * replacing any earlier one. Events become JSON files of their own, with null custom keys written
 * as an empty object. KeySanitizer trims a value and cuts it to the given length, and passes null
 * through.
 */
package crashutil

import android.util.Log
import crashmodel.EventMetadata
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object KeySanitizer {
    fun sanitize(maxLength: Int, value: String?) = value?.trim()?.take(maxLength)
}

/** The crash sessions on disk: one directory per session under [root]. */
class SessionStore(private val root: File) {
    fun write(sessionId: String, fileName: String, content: String) {
        try {
            // mkdirs creates the session directory on first use and does nothing once it exists.
            File(root, sessionId).apply { mkdirs() }.resolve(fileName).writeText(content)
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Could not write $fileName for session $sessionId", e)
        }
    }

    fun writeEntries(sessionId: String, entries: List<*>) = write(sessionId, "rollouts-state", JSONArray(entries).toString())

    fun persistEvent(error: Throwable?, thread: Thread, type: String, metadata: EventMetadata, fatal: Boolean) {
        val event = JSONObject().put("type", type).put("timestamp", metadata.timestampSeconds).put("thread", thread.name)
            .put("fatal", fatal).put("exception", error?.stackTraceToString()).put("customKeys", JSONObject(metadata.customKeys.orEmpty()))
        // The System.nanoTime() suffix puts successive events in separate files instead of
        // replacing one file.
        write(metadata.sessionId, "event_" + System.nanoTime(), event.toString())
    }
}
