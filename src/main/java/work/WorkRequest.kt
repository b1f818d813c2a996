package work

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import request.RequestBuilder
import workspec.TaskSpec
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

enum class NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED, NOT_ROAMING, METERED, TEMPORARILY_UNMETERED }

enum class OutOfQuotaPolicy { RUN_AS_NON_EXPEDITED_WORK_REQUEST, DROP_WORK_REQUEST }

enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND, APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE }

/** What a work waits for: a network type and four device conditions. */
class Constraints(
    val networkType: NetworkType = NetworkType.NOT_REQUIRED,
    val requiresBatteryNotLow: Boolean = false,
    val requiresCharging: Boolean = false,
    val requiresDeviceIdle: Boolean = false,
    val requiresStorageNotLow: Boolean = false
)

/** The key-value input handed to a worker. */
class InputData(values: Map<String, Any?>) {
    /**
     * Copies the given map, so later changes to the caller's map do not reach this input.
     */
    val values = HashMap(values)

    companion object {
        /** The bytes stored in workspec.input: the entry count, then each value and its key. */
        fun serialize(data: InputData): ByteArray {
            val bytes = ByteArrayOutputStream()
            // use closes and flushes the stream before the size check, so the check sees every
            // byte written.
            ObjectOutputStream(bytes).use { output ->
                output.writeInt(data.values.size)
                for ((key, value) in data.values) {
                    // Each value comes before its key. A reader must read them in that order.
                    output.writeObject(value)
                    output.writeUTF(key)
                }
            }
            // The limit counts all serialized bytes, the object stream header included, not the
            // number of entries.
            check(bytes.size() <= 10240) { "Data cannot occupy more than 10240 bytes when serialized" }
            return bytes.toByteArray()
        }
    }
}

/** A built request: its spec (which holds the id) and its tags. */
abstract class WorkRequest(val spec: TaskSpec, val tags: Set<String>) {
    fun writeTags(database: SQLiteDatabase, workSpecId: String) {
        for (tag in tags) {
            // tags is a Set, so each tag is inserted once per call. OR IGNORE skips any row the
            // table rejects as a conflict instead of failing the transaction.
            database.execSQL("INSERT OR IGNORE INTO worktag(tag, work_spec_id) VALUES(?, ?)", arrayOf(tag, workSpecId))
        }
    }
}

class OneTimeRequest(spec: TaskSpec, tags: Set<String>) : WorkRequest(spec, tags)

class PeriodicRequest(spec: TaskSpec, tags: Set<String>) : WorkRequest(spec, tags)

class OneTimeRequestBuilder(workerClass: Class<*>) : RequestBuilder(workerClass) {
    /**
     * The tags are copied at build time, so later changes to the builder do not alter this
     * request.
     */
    override fun build() = OneTimeRequest(nextSpec(), tags.toSet())
}

/** The interval and flex are written into spec by the caller. */
class PeriodicRequestBuilder(workerClass: Class<*>) : RequestBuilder(workerClass) {
    override fun build() = PeriodicRequest(nextSpec(), tags.toSet())
}

class WorkLogger {
    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }

    companion object {
        private val logger = WorkLogger()

        @JvmStatic
        fun get() = logger
    }
}
