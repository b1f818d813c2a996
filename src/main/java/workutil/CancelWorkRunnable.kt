package workutil

import workimpl.WorkManagerCore

/** Cancels the work whose ids idQuery selects, and all work depending on it, in one transaction. */
abstract class CancelWorkRunnable(
    private val core: WorkManagerCore,
    private val idQuery: String,
    private val argument: String?
) : Runnable {
    override fun run() = core.workDatabase.runInTransaction {
        val ids = ArrayList<String>()
        // A null argument passes no selection args, which suits queries without a placeholder.
        core.workDatabase.writableDatabase.rawQuery(idQuery, argument?.let { arrayOf(it) })
            .use { while (it.moveToNext()) ids.add(it.getString(0)) }
        // All ids are collected before any update, so cancelling does not change the rows the
        // cursor walks.
        ids.forEach(::cancel)
    }

    // Unfinished work (0, 1 or 4) becomes cancelled (5); finished work keeps its state.
    private fun cancel(id: String) {
        core.workDatabase.writableDatabase.execSQL("UPDATE workspec SET state=5 WHERE id=? AND state IN (0,1,4)", arrayOf(id))
        // The recursion does not depend on the update's state filter. Dependants are visited even
        // when this work had already finished.
        for (dependent in core.dependencies.getDependentWorkIds(id)) cancel(dependent as String)
    }
}

/**
 * Only unfinished work is selected. Cancelling it still visits all of its dependants.
 */
class CancelAllRunnable(core: WorkManagerCore) :
    CancelWorkRunnable(core, "SELECT id FROM workspec WHERE state IN (0,1,4)", null)

/** There is no scheduler, so allowReschedule has nothing to re-submit to. */
class CancelByNameRunnable(core: WorkManagerCore, name: String, allowReschedule: Boolean) :
    CancelWorkRunnable(core, "SELECT work_spec_id FROM workname WHERE name=?", name)

/** Kind 1 (the only one used) cancels the work carrying the tag. */
class CancelByTagRunnable(core: WorkManagerCore, tag: String, kind: Int) :
    CancelWorkRunnable(core, "SELECT work_spec_id FROM worktag WHERE tag=?", tag)

/** Runs the tasks one at a time, in the order given (TaskDispatcher's serial-runner branch). */
typealias SerialTaskExecutor = sequencing.SerialRunner
