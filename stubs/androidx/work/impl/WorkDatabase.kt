// Stand-in for WorkManager's Room database: one real SQLite file holding only the tables and columns this project uses.
package androidx.work.impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Work states in workspec.state: 0 enqueued, 1 running, 2 succeeded, 3 failed, 4 blocked, 5 cancelled. */
class WorkDatabase(context: Context) : SQLiteOpenHelper(context, "androidx.work.workdb", null, 1) {

    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE workspec(id TEXT PRIMARY KEY NOT NULL, state INTEGER NOT NULL, worker_class_name TEXT NOT NULL, " +
                "input BLOB NOT NULL, initial_delay INTEGER, interval_duration INTEGER, flex_duration INTEGER, " +
                "backoff_policy INTEGER, backoff_delay_duration INTEGER, last_enqueue_time INTEGER, run_in_foreground INTEGER, " +
                "out_of_quota_policy INTEGER, required_network_type INTEGER, requires_charging INTEGER, " +
                "requires_device_idle INTEGER, requires_battery_not_low INTEGER, requires_storage_not_low INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE dependency(work_spec_id TEXT NOT NULL REFERENCES workspec(id) ON DELETE CASCADE, " +
                "prerequisite_id TEXT NOT NULL REFERENCES workspec(id) ON DELETE CASCADE, PRIMARY KEY(work_spec_id, prerequisite_id))"
        )
        db.execSQL("CREATE INDEX index_dependency_prerequisite_id ON dependency(prerequisite_id)")
        db.execSQL(
            "CREATE TABLE workname(name TEXT NOT NULL, work_spec_id TEXT NOT NULL REFERENCES workspec(id) ON DELETE CASCADE, " +
                "PRIMARY KEY(name, work_spec_id))"
        )
        db.execSQL(
            "CREATE TABLE worktag(tag TEXT NOT NULL, work_spec_id TEXT NOT NULL REFERENCES workspec(id) ON DELETE CASCADE, " +
                "PRIMARY KEY(tag, work_spec_id))"
        )
    }

    // Only version 1 exists.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // This database has no coroutine transactions, so there is nothing to check.
    fun assertNotSuspendingTransaction() {}

    /** Runs block in one transaction, committed only when block returns normally. */
    fun runInTransaction(block: () -> Unit) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            block()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
