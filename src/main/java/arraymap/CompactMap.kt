/*
 * Implements a map by linear search of an entry list, so each lookup and put costs time
 * proportional to size, and entries keep insertion order.
 */
package arraymap

import java.util.AbstractMap
import java.util.AbstractSet

/** A small mutable map kept as a list of entries. */
class CompactMap<K, V> : AbstractMap<K, V>() {
    private val list = ArrayList<MutableMap.MutableEntry<K, V>>()

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> = object : AbstractSet<MutableMap.MutableEntry<K, V>>() {
        override val size get() = list.size

        override fun iterator() = list.iterator()
    }

    override fun put(key: K, value: V): V? {
        // Keys are compared with equals, so a null key is matched too.
        val entry = list.find { it.key == key }
        if (entry == null) {
            list.add(SimpleEntry(key, value))
            return null
        }
        return entry.setValue(value)
    }
}
