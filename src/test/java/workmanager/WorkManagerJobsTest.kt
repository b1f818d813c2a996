/*
 * Drives the plugin's method-call entry point under Robolectric and checks both its replies and
 * the rows it leaves in the work database. Each test gets a fresh WorkManagerCore, and call routes
 * every request through one MethodResult whose answer lands in reply. rows and named read workspec
 * directly with SQL, so stored states, delays, policies and intervals can be compared as strings.
 * A few tests instead run TaskDispatcher, the dependency queries or SerialRunner directly.
 */
package workmanager

import app.tasks.TaskDispatcher
import channel.MethodCall
import channel.MethodResult
import futures.CancelledMarker
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pending.PendingFuture
import sequencing.SerialRunner
import work.WorkRunner
import workimpl.WorkManagerCore
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WorkManagerJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val plugin = WorkmanagerPlugin(context, 0)
    private lateinit var core: WorkManagerCore
    private var reply: Any? = null
    private val result = object : MethodResult {
        override fun success(result: Any?) { reply = result }
        override fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?) { reply = errorCode }
        override fun notImplemented() { reply = "notImplemented" }
    }

    @Before
    fun newCore() {
        // Clears the private static instance by reflection so getInstance builds a core for this
        // test's application instead of reusing one from an earlier test.
        WorkManagerCore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        core = WorkManagerCore.getInstance(context)
    }

    // Sends the call as the engine would, waits for the task thread, gives the reply.
    private fun call(method: String, vararg arguments: Pair<String, Any?>): Any? {
        plugin.onMethodCall(MethodCall(method, mapOf(*arguments)), result)
        val drained = CountDownLatch(1)
        // Queues countDown on the core's task thread; waiting for it, for up to 5 seconds, lets
        // work that onMethodCall queued earlier run before reply is read.
        core.taskExecutor.executeOnTaskThread(drained::countDown)
        drained.await(5, TimeUnit.SECONDS)
        return reply
    }

    private fun initializePlugin() = call("initialize", "callbackHandle" to 1234, "isInDebugMode" to false)

    private val oneOff = "registerOneOffTask"
    private val periodic = "registerPeriodicTask"
    private val policy = "existingWorkPolicy"

    private fun register(method: String, name: String, vararg arguments: Pair<String, Any?>) =
        call(method, "uniqueName" to name, "taskName" to "sync", "isInDebugMode" to true, *arguments)

    /**
     * Selects columns from workspec in insertion order and joins each row's values with single
     * spaces; the default condition 1 keeps every row.
     */
    private fun rows(columns: String, where: String = "1") = core.workDatabase.readableDatabase
        .rawQuery("SELECT $columns FROM workspec WHERE $where ORDER BY rowid", null)
        .use { cursor -> List(cursor.count) { cursor.moveToNext(); List(cursor.columnCount, cursor::getString).joinToString(" ") } }

    private fun named(name: String) = "id IN (SELECT work_spec_id FROM workname WHERE name='$name')"

    @Test
    fun initialize() {
        assertEquals(true, initializePlugin())
        // initialize is expected to store the callback handle, 1234, as a long in the plugin's
        // shared preferences.
        assertEquals(1234L, context.getSharedPreferences("flutter_workmanager_plugin", 0).getLong("be.tramckrijte.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY", 0))
    }

    @Test
    fun registerOneOffTask() {
        // Before initialize, registration answers through error, so reply is the error code 1, and
        // no row is written.
        assertEquals("1", register(oneOff, "u1"))
        assertEquals(listOf<String>(), rows("id"))
        initializePlugin()
        assertEquals(true, register(oneOff, "u1", "tag" to "t", "initialDelaySeconds" to 60,
            "networkType" to "connected", "backoffPolicyType" to "linear",
            "backoffDelayInMilliseconds" to 20000, "outOfQuotaPolicy" to "drop_work_request", "inputData" to "data"))
        // Adds one column per string, set to 1 when the input blob contains that string.
        val input = listOf("be.tramckrijte.workmanager.DART_TASK", "sync", "data").joinToString("") { ", instr(input, CAST('$it' AS BLOB))>0" }
        // The 60 s delay is stored as 60000 ms and linear backoff as 1 with 20000 ms;
        // run_in_foreground, out-of-quota policy and network type are 1, and the input holds all
        // three strings.
        assertEquals(listOf("0 dev.fluttercommunity.workmanager.BackgroundWorker 60000 1 20000 1 1 1 1 1 1"), rows(
            "state, worker_class_name, initial_delay, backoff_policy, backoff_delay_duration, run_in_foreground, " +
                "out_of_quota_policy, required_network_type" + input,
            named("u1") + " AND id IN (SELECT work_spec_id FROM worktag WHERE tag='t')"))
    }

    @Test
    fun registerPeriodicTask() {
        initializePlugin()
        assertEquals(true, register(periodic, "p1", "frequency" to 3600))
        // A frequency of 3600 s becomes a 3600000 ms interval with an equal flex.
        assertEquals(listOf("0 3600000 3600000"), rows("state, interval_duration, flex_duration", named("p1")))
    }

    @Test
    fun cancelTasks() {
        initializePlugin()
        for (name in listOf("a", "b", "c", "done")) register(oneOff, name, "tag" to name)
        core.workDatabase.writableDatabase.execSQL("UPDATE workspec SET state=2 WHERE " + named("done"))
        assertEquals(true, call("cancelTaskByUniqueName", "uniqueName" to "a"))
        assertEquals(true, call("cancelTaskByTag", "tag" to "b"))
        // Cancelling by name and by tag hits only a and b; cancelAllTasks then cancels c but
        // leaves the succeeded row at 2.
        assertEquals(listOf("5", "5", "0", "2"), rows("state"))
        assertEquals(true, call("cancelAllTasks"))
        assertEquals(listOf("5", "5", "5", "2"), rows("state"))
    }

    @Test
    fun unknownMethod() {
        assertEquals("notImplemented", call("foo"))
    }

    @Test
    fun dependencyQueries() {
        initializePlugin()
        register(oneOff, "chain")
        register(oneOff, "chain", policy to "append")
        val (first, second) = rows("id")
        assertEquals(listOf(second), core.dependencies.getDependentWorkIds(first))
        assertFalse(core.dependencies.areDependenciesComplete(second))
        core.workDatabase.writableDatabase.execSQL("UPDATE workspec SET state=2 WHERE id=?", arrayOf(first))
        // Once the first spec is succeeded (2), the appended second spec's dependencies count as
        // complete.
        assertTrue(core.dependencies.areDependenciesComplete(second))
    }

    @Test
    fun taskDispatcherKind21() {
        val runner = WorkRunner()
        val future = PendingFuture()
        TaskDispatcher(21, runner, future).run()
        // While the runner's future is pending, the dispatch leaves future.value null; after
        // cancelling, it stores a CancelledMarker.
        assertNull(future.value)
        runner.futureResult.cancel(true)
        TaskDispatcher(21, runner, future).run()
        assertTrue(future.value is CancelledMarker)
    }

    // Many threads are free, so only the runner keeps the order; a failing task does not stop the queue.
    @Test
    fun serialRunner() {
        val order = Collections.synchronizedList(ArrayList<Int>())
        val runner = SerialRunner(Executors.newCachedThreadPool())
        for (index in 0..49) runner.execute { order.add(index) }
        runner.execute { throw IllegalStateException("task failed") }
        val drained = CountDownLatch(1)
        // Queued last, this latch fires only after every earlier task, including the failing one,
        // has run.
        runner.execute(drained::countDown)
        assertTrue(drained.await(5, TimeUnit.SECONDS))
        assertEquals((0..49).toList(), order)
    }

    @Test
    fun policyBranches() {
        initializePlugin()
        register(oneOff, "u")
        register(oneOff, "u", policy to "keep")
        register(oneOff, "u", policy to "replace")
        // keep adds nothing; replace cancels the first row and enqueues a new one.
        assertEquals(listOf("5", "0"), rows("state"))
        register(oneOff, "u", policy to "append")
        // append adds a blocked (4) spec behind the enqueued one; the cancelled row is no longer
        // listed under u.
        assertEquals(listOf("0", "4"), rows("state", named("u")))
        register(periodic, "p", policy to "update")
        val (id) = rows("id", named("p"))
        register(periodic, "p", policy to "keep", "frequency" to 1800)
        // update on a new name enqueues with a 900000 ms interval; keep then leaves the same id
        // and interval despite 1800.
        assertEquals(listOf("$id 900000"), rows("id, interval_duration", named("p")))
        register(periodic, "p", policy to "update", "frequency" to 7200)
        assertEquals(listOf("$id 7200000"), rows("id, interval_duration", named("p")))
        register(periodic, "p", policy to "cancel_and_reenqueue")
        // cancel_and_reenqueue cancels the periodic spec and enqueues a new one;
        // interval_duration>0 filters out the one-off rows.
        assertEquals(listOf("5", "0"), rows("state", "interval_duration>0"))
        register(periodic, "u", policy to "update")
        // A periodic update under u, a name held by one-off work, leaves its rows as they were.
        assertEquals(listOf("0", "4"), rows("state", named("u")))
    }

    @Test
    fun intervalAndFlexMinimums() {
        initializePlugin()
        register(periodic, "p", "frequency" to 60)
        // 60 s is below the 900000 ms minimum, so interval and flex are both raised to it.
        assertEquals(listOf("900000 900000"), rows("interval_duration, flex_duration"))
    }

    @Test
    fun missingOrInvalidArguments() {
        assertEquals("Invalid parameters passed", call("initialize", "callbackHandle" to 1))
        initializePlugin()
        assertThrows(NullPointerException::class.java) { call(oneOff, "uniqueName" to "u") }
        register(oneOff, "u", "networkType" to "bogus", "backoffPolicyType" to "bogus", "backoffDelayInMilliseconds" to 5)
        register(oneOff, "u", policy to "bogus")
        // Bogus network and backoff values are stored as 0 and a 5 ms backoff is raised to 10000;
        // the bogus-policy call adds no second row.
        assertEquals(listOf("0 0 0 10000"), rows("state, required_network_type, backoff_policy, backoff_delay_duration"))
    }
}
