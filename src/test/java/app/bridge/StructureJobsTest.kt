/*
 * Robolectric tests of PlatformBridge, whose role follows its constructor arguments: a
 * StackTrimmer array trims stack traces, RowBounds gives a codeword column, 21 a grouped linked
 * map, 22 a lock map with a pool, 0 a read-only snapshot, and a String a toString helper. Internal
 * state is reached through primary and secondary.
 */
package app.bridge

import bounds.RowBounds
import codewords.CodewordEntry
import com.google.firebase.messaging.WorkInitializer
import grouping.PoolableKey
import locks.WriteLock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pools.LockPool
import providers.InstanceProvider
import scheduling.SchedulingFactory
import storage.ContextScope
import trimming.MiddleOutTrimmer
import trimming.StackTrimmer
import uploader.UploaderFactory
import workmanager.WorkmanagerPlugin
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class StructureJobsTest {
    private val frames = Array(3000) { StackTraceElement("C", "m$it", null, it) }
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A data class, so a fresh Key("1") finds the group of an earlier one; offers counts offer()
     * calls on this instance.
     */
    data class Key(val name: String) : PoolableKey {
        var offers = 0
        override fun offer() { offers++ }
    }

    private val lock = WriteLock()
    private val held get() = (lock.lock as ReentrantLock).isLocked

    /**
     * Holds the lock count times and maps it under "k" with count interested threads.
     */
    private fun locks(count: Int) = PlatformBridge(22).apply {
        repeat(count) { lock.lock.lock() }
        (primary as HashMap<String, WriteLock>)["k"] = lock.apply { interestedThreads = count }
    }

    @Test fun stackTrimming() {
        val trimmer = PlatformBridge(arrayOf<StackTrimmer>())
        val short = frames.copyOfRange(0, 10)
        assertSame(short, trimmer.trim(short))
        // 3000 frames become the first 512 and the last 512, so index 512 holds frame 3000 - 512 =
        // 2488.
        val trimmed = trimmer.trim(frames)
        assertEquals(1024, trimmed.size)
        assertSame(frames[2488], trimmed[512])
    }

    @Test fun codewordColumn() {
        val column = PlatformBridge(RowBounds(3, 5))
        val entry = CodewordEntry(4, 7)
        (column.secondary as Array<CodewordEntry?>)[1] = entry
        assertSame(entry, column.getNearestEntry(4))
        // Rows 3 to 5 map to indexes 0 to 2, so row 5 is index 2.
        assertEquals(2, column.toArrayIndex(5))
        assertEquals("  0:    |   %n  1:   4|  7%n  2:    |   %n".format(), column.toString())
    }

    @Test fun groupedLinkedMap() {
        val map = PlatformBridge(21)
        val again = Key("1")
        map.addToLinkedMap(Key("1"), "a")
        map.addToLinkedMap(Key("2"), "b")
        map.addToLinkedMap(again, "c")
        assertEquals(1, again.offers)
        assertEquals("GroupedLinkedMap( {Key(name=1):2}, {Key(name=2):1} )", "$map")
        // Each group returns its newest value first and a read moves it to the front, so
        // afterwards key 1's group, left with "a", is last and evicted.
        assertEquals("c", map.getAndRemoveEntry(Key("1")))
        assertEquals("b", map.getAndRemoveEntry(Key("2")))
        assertEquals("GroupedLinkedMap( {Key(name=2):0}, {Key(name=1):1} )", "$map")
        assertEquals("a", map.evictLastEntry())
    }

    @Test fun lockRelease() {
        val bridge = locks(2)
        // The first of two releases keeps the lock mapped and held; the second unmaps it, unlocks
        // it and pools it.
        bridge.releaseLock("k")
        assertSame(lock, (bridge.primary as Map<*, *>)["k"])
        assertTrue(held)
        bridge.releaseLock("k")
        assertTrue((bridge.primary as Map<*, *>).isEmpty())
        assertSame(lock, (bridge.secondary as LockPool).queue.single())
        assertFalse(held)
    }

    @Test fun readOnlyMap() {
        val bridge = PlatformBridge(0)
        val values = bridge.primary as HashMap<String, Int>
        values["a"] = 1
        val copy = bridge.readOnlyMap
        // Changes after the first read are not seen; the same unmodifiable snapshot comes back.
        values["b"] = 2
        assertSame(copy, bridge.readOnlyMap)
        assertEquals(mapOf("a" to 1), copy)
        assertThrows(UnsupportedOperationException::class.java) { (copy as MutableMap<Any, Any>).clear() }
    }

    @Test fun contextScopeFactory() {
        val factory = PlatformBridge(0, object : InstanceProvider { override fun get() = EmptyCoroutineContext },
            object : InstanceProvider { override fun get() = context })
        // Each get() builds a new ContextScope from the second provider's context and the first
        // one's coroutine context.
        val scope = factory.get() as ContextScope
        assertSame(context, scope.context)
        assertSame(EmptyCoroutineContext, scope.coroutineContext)
        assertNotSame(scope, factory.get())
    }

    @Test fun toStringHelper() {
        val helper = PlatformBridge("s")
        helper.addQueryParam(1, "a")
        helper.addQueryParam(null, "b")
        // Named by the simple class name of "s"; arguments go value then name.
        assertEquals("String{a=1, b=null}", "$helper")
    }

    @Test fun transportComponent() {
        val component = WorkmanagerPlugin(context, 0).buildTransportComponent()
        assertSame(context, component.applicationContext.value)
        // The scheduler's parts start with the executor and backend registry, and its parts from
        // index 3 plus five uploader and initializer fields all equal the one event store.
        val (scheduler, uploader, initializer) = (component.transportRuntime.delegate as SchedulingFactory).parts
        val parts = (scheduler as SchedulingFactory).parts
        assertEquals(listOf(component.executor, component.backendRegistry), parts.take(2))
        uploader as UploaderFactory
        initializer as WorkInitializer
        assertEquals(List(7) { component.eventStore }, parts.drop(3) +
            listOf(uploader.eventStore, uploader.guard, uploader.metricsStore, initializer.eventStore, initializer.guard))
        assertThrows(IllegalStateException::class.java) { WorkmanagerPlugin().buildTransportComponent() }
    }

    @Test fun trimmingTriesEachStrategyOnTheOriginal() {
        val seen = ArrayList<Int>()
        val fails = StackTrimmer { seen += it.size; it.copyOfRange(0, 2000) }
        val fallback = PlatformBridge(arrayOf(fails, fails)).trim(frames)
        // Each strategy gets the original 3000 frames and returns 2000, still too many; the
        // fallback keeps the ends of the last result, so index 1023 is frame 1999.
        assertSame(frames[1999], fallback[1023])
        assertEquals(listOf(3000, 3000), seen)
        val helped = PlatformBridge(arrayOf(fails, MiddleOutTrimmer(0), fails)).trim(frames)
        // Middle-out passes, so the third strategy never runs.
        assertSame(frames[2999], helped[1023])
        assertEquals(3, seen.size)
    }

    @Test fun nearestEntryAtTheEdges() {
        val column = PlatformBridge(RowBounds(10, 19))
        val entries = column.secondary as Array<CodewordEntry?>
        val low = CodewordEntry(11, 1)
        val high = CodewordEntry(17, 2)
        entries[1] = low
        entries[7] = high
        // Index = row - 10; row 14 is three rows from each entry and takes the lower one.
        assertSame(low, column.getNearestEntry(10))
        assertSame(high, column.getNearestEntry(19))
        assertSame(low, column.getNearestEntry(14))
        entries[7] = null
        // Without the high entry, row 19 finds nothing though the low entry is eight rows away.
        assertNull(column.getNearestEntry(19))
    }

    @Test fun evictionUnlinksEmptyGroups() {
        val map = PlatformBridge(21)
        val first = Key("1")
        val second = Key("2")
        map.addToLinkedMap(first, "a")
        map.addToLinkedMap(second, "b")
        assertEquals("b", map.getAndRemoveEntry(Key("2")))
        assertNull(map.getAndRemoveEntry(Key("3")))
        assertEquals("a", map.evictLastEntry())
        assertNull(map.evictLastEntry())
        assertEquals("GroupedLinkedMap(  )", "$map")
        assertEquals(listOf(1, 1), listOf(first.offers, second.offers))
    }

    @Test fun lockReleaseErrors() {
        val bridge = locks(0)
        // An unmapped key fails with this message; a lock with no interested threads fails with
        // IllegalStateException.
        assertEquals("Argument must not be null",
            assertThrows(NullPointerException::class.java) { bridge.releaseLock("x") }.message)
        assertThrows(IllegalStateException::class.java) { bridge.releaseLock("k") }
        val full = locks(1)
        val pool = (full.secondary as LockPool).queue
        repeat(10) { pool.add(WriteLock()) }
        full.releaseLock("k")
        // The pool already holds 10, so the released lock is not added.
        assertEquals(10, pool.size)
    }
}
