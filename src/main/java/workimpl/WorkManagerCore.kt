package workimpl

import android.content.Context
import androidx.work.impl.WorkDatabase
import app.bridge.DependencyInsertAdapter
import app.bridge.PlatformBridge
import work.ExistingWorkPolicy
import work.WorkRequest
import workspec.WorkTaskExecutor
import workutil.CancelByNameRunnable

/** The process-wide work core: the work database, its dependency queries and the task thread. */
class WorkManagerCore private constructor(context: Context) {
    val workDatabase = WorkDatabase(context)
    val dependencies = PlatformBridge(workDatabase)
    val taskExecutor = WorkTaskExecutor()

    companion object {
        // Only read or written inside the synchronized getInstance.
        private var instance: WorkManagerCore? = null

        /** The single instance, made from the application context on the first call. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): WorkManagerCore = instance
            ?: WorkManagerCore(checkNotNull(context) { "WorkManager is not initialized" }.applicationContext).also { instance = it }
    }
}

/** Enqueues work under a unique name; the policy decides what happens to the work already under it. */
class UniqueWorkContinuation(
    private val core: WorkManagerCore,
    private val name: String,
    private val policy: ExistingWorkPolicy,
    private val work: List<WorkRequest>
) {
    /**
     * Runs later on the core's single task thread. enqueueNow runs at once on the caller's thread.
     */
    fun enqueue() = core.taskExecutor.executeOnTaskThread { enqueueNow() }

    /** Applies the policy and writes the rows in one transaction, on the calling thread. */
    fun enqueueNow() = core.workDatabase.runInTransaction {
        val database = core.workDatabase.writableDatabase
        val existing = HashMap<String, Int>()
        database.rawQuery(
            "SELECT id, state FROM workspec WHERE id IN (SELECT work_spec_id FROM workname WHERE name=?)", arrayOf(name)
        ).use { while (it.moveToNext()) existing[it.getString(0)] = it.getInt(1) }
        // The leaves are the work under the name that nothing depends on yet.
        var leaves = existing.filterKeys { core.dependencies.getDependentWorkIds(it).isEmpty() }
        // APPEND_OR_REPLACE appends only while no leaf is in state 3 or 5. Otherwise it falls
        // through to replacing.
        val append = policy == ExistingWorkPolicy.APPEND ||
            policy == ExistingWorkPolicy.APPEND_OR_REPLACE && leaves.values.none { it == 3 || it == 5 }
        if (!append && existing.isNotEmpty()) {
            // KEEP writes nothing while any existing work is still unfinished (state 0, 1 or 4),
            // so the new work is dropped.
            if (policy == ExistingWorkPolicy.KEEP && existing.values.any { it == 0 || it == 1 || it == 4 }) return@runInTransaction
            // The old work is cancelled and unlinked from the name. Leaves are cleared, so the new
            // work has no prerequisites and starts in state 0.
            CancelByNameRunnable(core, name, false).run()
            database.delete("workname", "name=?", arrayOf(name))
            leaves = emptyMap()
        }
        // Appended work fails or is cancelled with its prerequisites, and waits while any is unfinished.
        val states = leaves.values
        // 3 is checked before 5, so leaves in states 2 and 3 give 3, and leaves 2 and 1 give 4.
        // All-2 or no leaves give 0.
        val state = when {
            3 in states -> 3
            5 in states -> 5
            states.any { it != 2 } -> 4
            else -> 0
        }
        val dependencyInsert = core.dependencies.secondary as DependencyInsertAdapter
        for (request in work) {
            val id = request.spec.id
            val values = request.spec.toValues()
            values.put("state", state)
            values.put("last_enqueue_time", System.currentTimeMillis())
            // A duplicate id throws here, which rolls back the whole transaction, the cancellation
            // of replaced work included.
            database.insertOrThrow("workspec", null, values)
            // Every new request depends on every leaf. Requests in the same call do not depend on
            // each other.
            for (prerequisite in leaves.keys) dependencyInsert.insert(id, prerequisite)
            request.writeTags(database, id)
            database.execSQL("INSERT INTO workname(name, work_spec_id) VALUES(?, ?)", arrayOf(name, id))
        }
    }
}
