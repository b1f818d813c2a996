package grouping

/** One key's group in a grouped LRU map; a new entry is linked only to itself. */
class GroupEntry(@JvmField val key: Any?) {
    /**
     * A lone entry is its own next and prev, which makes a one-element ring.
     */
    @JvmField var next: GroupEntry = this
    @JvmField var prev: GroupEntry = this
    @JvmField var values: ArrayList<Any?>? = null
}

/** A pooled key; keys compare by content. */
interface PoolableKey {
    fun offer()
}
