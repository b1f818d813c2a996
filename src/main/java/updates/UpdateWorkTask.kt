/*
 * Replaces the periodic work registered under a name inside one database transaction. run wraps
 * update in the transaction and turns any exception into a failed operation result. update reads
 * the matching workspec rows and runs enqueueNew when none exist or the stored spec is in state 5.
 * It rejects chains and one-time work, and otherwise overwrites the spec under its old id and
 * rewrites its tags.
 */
package updates

import operation.OperationTracker
import work.WorkRequest
import workimpl.WorkManagerCore

/** Kind 4 (the only one used): puts request in place of the periodic work under name, keeping its id and state. */
class UpdateWorkTask(
    private val core: WorkManagerCore,
    private val name: String,
    private val operation: OperationTracker,
    private val enqueueNew: Runnable,
    private val request: WorkRequest,
    kind: Int
) : Runnable {
    override fun run() {
        try {
            core.workDatabase.runInTransaction { update() }
        } catch (e: Exception) {
            operation.result = Result.failure(e)
        }
    }

    private fun update() {
        val database = core.workDatabase.writableDatabase
        val ids = ArrayList<String>()
        var state = 0
        var interval = 0L
        database.rawQuery(
            "SELECT id, state, interval_duration FROM workspec WHERE id IN (SELECT work_spec_id FROM workname WHERE name=?)",
            arrayOf(name)
        ).use {
            // state and interval keep the values of the last row read; they are used only when
            // exactly one row came back.
            while (it.moveToNext()) {
                ids.add(it.getString(0))
                state = it.getInt(1)
                interval = it.getLong(2)
            }
        }
        val id = ids.firstOrNull()
        when {
            // More than one id under the name is a chain, which this update refuses.
            ids.size > 1 -> throw UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")
            id == null -> enqueueNew.run()
            interval == 0L -> throw UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.")
            state == 5 -> {
                database.delete("workspec", "id=?", arrayOf(id))
                enqueueNew.run()
            }
            else -> {
                // copy(id = id) keeps the stored id, so the existing row is updated in place.
                database.update("workspec", request.spec.copy(id = id).toValues(), "id=?", arrayOf(id))
                // Old tags are deleted first, so only the new request's tags remain.
                database.delete("worktag", "work_spec_id=?", arrayOf(id))
                request.writeTags(database, id)
                operation.result = Result.success(Unit)
            }
        }
    }
}
