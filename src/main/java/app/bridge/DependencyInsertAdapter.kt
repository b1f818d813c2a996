package app.bridge

import androidx.work.impl.WorkDatabase

/** Kind 0 (the only one used): inserts dependency rows, ignoring ones already there. */
class DependencyInsertAdapter(private val database: WorkDatabase, kind: Int) {
    /**
     * A row that conflicts with an existing one is skipped instead of raising an error; kind is
     * not stored.
     */
    fun insert(workSpecId: String, prerequisiteId: String) {
        database.writableDatabase.execSQL(
            "INSERT OR IGNORE INTO dependency(work_spec_id, prerequisite_id) VALUES(?, ?)",
            arrayOf(workSpecId, prerequisiteId)
        )
    }
}
