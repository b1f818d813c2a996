/*
 * Feeds a fixed list of method calls into WorkmanagerPlugin the way the engine would and prints
 * how each one was answered. It then waits on the work manager's task thread and prints the stored
 * work rows that have unique names. The calls run in list order, so the cancel comes after the
 * registration it names.
 */
package example

import channel.MethodCall
import channel.MethodResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import workimpl.WorkManagerCore
import workmanager.WorkmanagerPlugin
import java.util.concurrent.CountDownLatch

/** Plays the Flutter engine for the work-manager plugin, then prints the work it stored. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val plugin = WorkmanagerPlugin(context, 0)
        // These are shared task arguments. The periodic entry repeats uniqueName after spreading
        // them, and mapOf keeps the later value, so that task is named refresh.
        val task = arrayOf("uniqueName" to "sync", "taskName" to "syncTask", "isInDebugMode" to false)
        for ((method, arguments) in listOf(
            "initialize" to mapOf("callbackHandle" to 1234, "isInDebugMode" to false),
            "registerOneOffTask" to mapOf(*task, "initialDelaySeconds" to 60),
            "registerPeriodicTask" to mapOf(*task, "uniqueName" to "refresh", "frequency" to 3600),
            "cancelTaskByUniqueName" to mapOf("uniqueName" to "sync")
        )) plugin.onMethodCall(MethodCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) = println("$method: success($result)")
            override fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?) = println("$method: error $errorCode")
            override fun notImplemented() = println("$method: not implemented")
        })
        val core = WorkManagerCore.getInstance(context)
        val done = CountDownLatch(1)
        // Queues a countdown behind the tasks already waiting on the task thread. await therefore
        // returns only after those earlier tasks have run.
        core.taskExecutor.executeOnTaskThread(done::countDown)
        done.await()
        // The inner join prints only work specs that have a row in workname. Each row prints as
        // its four columns joined by spaces.
        core.workDatabase.readableDatabase.rawQuery("SELECT id, state, worker_class_name, name FROM workspec JOIN workname ON id = work_spec_id", null)
            .use { while (it.moveToNext()) println(List(4, it::getString).joinToString(" ")) }
    }
}
