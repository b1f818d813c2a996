/*
 * Provides read-only lists over a private array. copyOf snapshots a collection once,
 * FrozenArrayList serves reads by index, FrozenListIterator walks any list by index, and
 * FrozenListBuilder collects items and then freezes them.
 */
package collect

/** An immutable list; every mutator throws UnsupportedOperationException. */
abstract class FrozenList<E> : AbstractList<E>() {
    override fun listIterator(index: Int) = FrozenListIterator(this, index)

    companion object {
        @JvmStatic
        fun <E> empty() = FrozenArrayList<E>(arrayOf())

        /** An unmodifiable snapshot of [items] in iteration order; a frozen list is returned as it is. */
        @JvmStatic
        fun <E> copyOf(items: Collection<E>): FrozenList<E> = items as? FrozenList<E> ?: FrozenArrayList(items.toTypedArray<Any?>())
    }
}

class FrozenArrayList<E>(private val items: Array<out Any?>) : FrozenList<E>() {
    override val size get() = items.size

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int) = items[index] as E
}

class FrozenListIterator<E>(private val list: List<E>, private var index: Int) : ListIterator<E> {
    override fun hasNext() = index < list.size

    /**
     * Reads and then advances, so afterwards nextIndex is one past the element returned; past the
     * end, the list's get throws.
     */
    override fun next() = list[index++]

    override fun hasPrevious() = index > 0

    /**
     * Steps back first, so previous after next returns the same element again.
     */
    override fun previous() = list[--index]

    override fun nextIndex() = index

    override fun previousIndex() = index - 1
}

class FrozenListBuilder<E> {
    private val items = ArrayList<E>()

    fun add(item: E) = apply { items.add(item) }

    /**
     * Each build copies the current items, so a built list doesn't change when more items are
     * added later.
     */
    fun build() = FrozenList.copyOf(items)
}
