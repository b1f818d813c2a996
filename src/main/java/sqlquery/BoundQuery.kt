package sqlquery

/** SQL plus its string arguments (1-based), taken from and given back to a shared pool. */
class BoundQuery private constructor() {
    var sql = ""
    var arguments = arrayOfNulls<String>(0)

    fun bindNull(index: Int) {
        // index is 1-based like SQL placeholders; 0 or an index above the argument count throws.
        arguments[index - 1] = null
    }

    fun bindString(index: Int, value: String) {
        arguments[index - 1] = value
    }

    fun release() {
        synchronized(pool) { pool.add(this) }
    }

    companion object {
        private val pool = ArrayDeque<BoundQuery>()

        @JvmStatic
        fun acquire(argCount: Int, sql: String): BoundQuery {
            // Reuses a pooled instance when there is one. The arguments array is always replaced,
            // so old values never carry over.
            val query = synchronized(pool) { pool.removeLastOrNull() } ?: BoundQuery()
            query.sql = sql
            query.arguments = arrayOfNulls(argCount)
            return query
        }
    }
}
