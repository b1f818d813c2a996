package dbutil

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import androidx.work.impl.WorkDatabase
import sqlquery.BoundQuery

object DatabaseQueries {
    /** Runs the query's SQL with its bound arguments (nulls included); the caller closes the cursor. */
    @JvmStatic
    fun query(database: WorkDatabase, query: BoundQuery): Cursor =
        database.readableDatabase.rawQueryWithFactory({ _, driver, table, program ->
            query.arguments.forEachIndexed { index, value ->
                if (value == null) program.bindNull(index + 1) else program.bindString(index + 1, value)
            }
            // Arguments are bound in the factory above, with 1-based indices, so selectionArgs is
            // null. A null argument binds SQL NULL and all others bind as text.
            SQLiteCursor(driver, table, program)
        }, query.sql, null, "")
}
