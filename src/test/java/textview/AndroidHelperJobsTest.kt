/*
 * Checks helper code for text views, task dispatch, resource and font loading, constraint XML and
 * device queries under Robolectric. Each test builds only the Android state it needs through
 * shadows, then asserts the visible outcome. All tests share one application context, its shadow
 * package manager, one plugin built with argument 1 and one TextView. Some tests force SDK_INT to
 * 27 through sdk27, and that value stays in effect for the rest of the test. proxy and constraints
 * turn plain objects and XML strings into the interfaces the code under test expects.
 */
package textview

import activity.*
import adapter.*
import android.content.*
import android.content.pm.*
import android.content.res.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.*
import android.text.TextDirectionHeuristics.*
import android.text.method.*
import android.util.*
import android.view.*
import android.widget.*
import app.bridge.*
import app.dispatch.*
import app.tasks.*
import barcode.*
import callbacks.*
import com.android.internal.view.StandaloneActionMode
import com.android.internal.widget.ActionBarContextView
import com.bumptech.glide.*
import com.google.firebase.messaging.*
import com.journeyapps.barcodescanner.*
import constraints.*
import executors.*
import fragment.*
import fragmentfx.*
import modelloader.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.*
import scan.*
import window.*
import workmanager.*
import java.io.*
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AndroidHelperJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(context.packageManager)
    private val plugin = WorkmanagerPlugin(context, 1)
    private val view = TextView(context)

    /**
     * Overwrites the static Build.VERSION.SDK_INT through reflection so the code under test takes
     * its level-27 path; the test itself never restores the old value.
     */
    private fun sdk27() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Implements interface T with a dynamic proxy that forwards each call to target's public
     * method of the same name and parameter types; with a null target every call returns null, so
     * such a proxy only serves as an identity.
     */
    private inline fun <reified T> proxy(target: Any?) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a ->
        target?.run { javaClass.getMethod(m.name, *m.parameterTypes).invoke(this, *a.orEmpty()) }
    } as T

    private fun constraints(children: String) = SparseArray<ConstraintSetData>().also {
        val parser = Xml.newPullParser().apply { setInput(StringReader("<ConstraintSet id='@7'>$children</ConstraintSet>")); nextTag() }
        PlatformBridge(1, it, null).loadConstraintSet(context, proxy<XmlResourceParser>(parser))
    }[7].constraints

    @Test fun textMetricsParams() {
        val params = BaseOperation.getTextMetricsParams(view.apply { breakStrategy = 2 })
        // A view whose only change is break strategy 2 is expected to yield first-strong LTR
        // direction, that strategy and hyphenation frequency 0.
        assertEquals(listOf(FIRSTSTRONG_LTR, 2, 0), listOf(params.textDirection, params.breakStrategy, params.hyphenationFrequency))
    }

    @Test fun actionModeWrapping() {
        sdk27()
        val callback = proxy<ActionMode.Callback>(null)
        assertSame(callback, BaseOperation.unwrapCustomSelectionActionModeCallback(BaseOperation.wrapCustomSelectionActionModeCallback(callback, view) as ActionModeCallbackWrapper))
        // [Copy, an app item with id 0, an old process-text entry]: only the old entry is replaced.
        val processText = ComponentName(context, "Upper").also { packages.addActivityIfNotPresent(it) }
        // Registers Upper as an activity handling ACTION_PROCESS_TEXT for text/plain, the entry
        // expected to replace Old.
        packages.addIntentFilterForActivity(processText, IntentFilter(Intent.ACTION_PROCESS_TEXT, "text/plain"))
        val mode = StandaloneActionMode(context, ActionBarContextView(context), callback, false)
        mode.menu.apply { add(0, android.R.id.copy, 0, "Copy"); add("Share"); add("Old").intent = Intent(Intent.ACTION_PROCESS_TEXT) }
        // The delegate answers true to every callback method; the wrapper's onPrepareActionMode is
        // then called on the three-item menu.
        BaseOperation.wrapCustomSelectionActionModeCallback(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActionMode.Callback::class.java)) { _, _, _ -> true } as ActionMode.Callback, view)!!
            .onPrepareActionMode(mode, mode.menu)
        assertEquals(listOf("Copy", "Share", processText), (0..2).map { mode.menu.getItem(it).run { intent?.component ?: title } })
    }

    @Test fun baselinePadding() {
        BaseOperation.setFirstBaselineToTopHeight(view, 40)
        assertEquals(40, view.firstBaselineToTopHeight)
        for (set in listOf(BaseOperation.Companion::setFirstBaselineToTopHeight, BaseOperation.Companion::setLastBaselineToBottomHeight)) assertThrows(IllegalArgumentException::class.java) { set(view, -1) }
        sdk27()
        val metrics = view.paint.fontMetricsInt
        view.setPadding(0, 0, 0, 0)
        // With default font padding, asking for exactly -top and bottom is expected to need no
        // extra padding, so both paddings stay 0.
        BaseOperation.setFirstBaselineToTopHeight(view, -metrics.top); BaseOperation.setLastBaselineToBottomHeight(view, metrics.bottom)
        assertEquals(listOf(0, 0), listOf(view.paddingTop, view.paddingBottom))
        view.includeFontPadding = false
        BaseOperation.setFirstBaselineToTopHeight(view, 40); BaseOperation.setLastBaselineToBottomHeight(view, 30)
        // Without font padding, top padding is expected to be 40 + ascent and bottom 30 - descent;
        // an ascent of -28 would give a top padding of 12.
        assertEquals(listOf(40 + metrics.ascent, 30 - metrics.descent), listOf(view.paddingTop, view.paddingBottom))
    }

    @Test fun interruptedCause() {
        assertTrue(BaseOperation.isCausedByInterruption(IOException(InterruptedException())))
        assertFalse(BaseOperation.isCausedByInterruption(IOException()))
    }

    @Test fun runtimeLogging() {
        BaseOperation.logError(null, "U", "lost")
        // Enables debug output for TRuntime.S; logDebug is expected to format 6 into n=%d and log
        // it there.
        ShadowLog.setLoggable("TRuntime.S", Log.DEBUG)
        BaseOperation.logDebug(6, "S", "n=%d")
        assertEquals(listOf("lost", "n=6"), logs("TRuntime.U") + logs("TRuntime.S"))
    }

    @Test fun taskThread() {
        val runner = LinkedBlockingQueue<Thread>()
        BaseOperation.startTaskThread { runner.add(Thread.currentThread()) }
        assertTrue(runner.poll(5, TimeUnit.SECONDS) is threads.TaskThread)
    }

    @Test fun streamReading() {
        val bytes = ByteArray(3000) { it.toByte() }
        val requests = mutableListOf<Int>()
        val source = object : ByteArrayInputStream(bytes) {
            // Records every requested length, including the final read that returns -1.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { requests += len }
        }
        assertArrayEquals(bytes, BaseOperation.toByteArray(LimitedInputStream(source, Long.MAX_VALUE)))
        // Requests grow fourfold from 128: after 128 + 512 + 2048 = 2688 bytes, the 8192 request
        // returns the last 312, and the next asks for the 7880 left in that chunk and meets end of
        // stream.
        assertEquals(listOf(128, 512, 2048, 8192, 7880), requests)
    }

    @Test fun emojiFontLoading() {
        val outcome = LinkedBlockingQueue<String>()
        val callback = object : LoaderCallback {
            override fun onLoaded(fontData: ByteBuffer) { outcome.add(String(fontData.array())) }
            override fun onFailed(error: Throwable?) { outcome.add(error!!.message!!) }
        }
        plugin.load(callback)
        assertEquals("EmojiCompat font provider not available on this device.", outcome.poll(5, TimeUnit.SECONDS))
        val system = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        packages.addOrUpdateProvider(ProviderInfo().apply { authority = "f"; packageName = "f"; name = "F"; applicationInfo = system })
        packages.addIntentFilterForProvider(ComponentName("f", "F"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        ShadowContentResolver.registerProviderInternal("f", object : SearchRecentSuggestionsProvider() {
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }
        })
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://f/1"), ByteArrayInputStream("font".toByteArray()))
        plugin.load(callback)
        assertEquals("font", outcome.poll(5, TimeUnit.SECONDS))
        Thread.getAllStackTraces().keys.filter { it.name == "EmojiCompatInitializer" }.forEach { it.join(5000); assertFalse(it.isAlive) }
    }

    @Test fun fragmentAnimationEnd() {
        val child = View(context)
        // Starts a view transition before removeView, so child keeps container as its parent until
        // that transition ends.
        val container = FrameLayout(context).apply { addView(child); startViewTransition(child); removeView(child) }
        var finished: Any? = null
        val effect = AnimationEffect(EffectInfo { finished = it })
        DispatchRunnable(container, child, effect, 21).run()
        // Running the dispatch must leave child without a parent and hand effect to the EffectInfo
        // listener.
        assertEquals(listOf(null, effect), listOf(child.parent, finished))
    }

    @Test fun backDispatcher() {
        val controller = Robolectric.buildActivity(HostActivity::class.java)
        val dispatcher = BackDispatcher()
        // Runs against the activity before create; the created activity's onBackInvokedDispatcher
        // is then expected to be dispatcher.invoker.
        TaskDispatcher(4, controller.get(), dispatcher).run()
        assertSame(controller.create().get().onBackInvokedDispatcher, dispatcher.invoker)
    }

    @Test fun threadConfig() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = ""
        // Runs on a fresh thread so the priority and StrictMode policy it sets do not leak into
        // the test thread; seen records both from inside the task.
        thread { TaskDispatcher(10, ThreadConfig(10, policy), Runnable { seen = "${Process.getThreadPriority(0)} ${StrictMode.getThreadPolicy()}" }).run() }.join()
        assertEquals("10 $policy", seen)
    }

    @Test fun policyViolation() {
        assertThrows(PolicyViolation::class.java) { TaskDispatcher(12, PolicyViolation("read"), "Home").run() }
        assertEquals(listOf("Policy violation with PENALTY_DEATH in Home"), logs("FragmentStrictMode"))
    }

    @Test fun windowLayoutState() {
        val state = WindowLayoutState()
        var received: Any? = null
        TaskDispatcher(13, LayoutListenerAdapter { received = it }, state).run()
        assertSame(state, received)
    }

    @Test fun constraintSetLoading() {
        // One Constraint with each kind of child element and a custom integer attribute, then a
        // Guideline with id @2.
        val set = constraints("""<Constraint id='@1'><Flow id='@6'/><Layout h='2'/><PropertySet a='1'/><Transform r='9'/><Motion m='3'/>
            <CustomAttribute attributeName='t' customIntegerValue='4'/></Constraint><Guideline id='@2'/>""")
        val groups = set.getValue(1).run { listOf(layout.values, propertySet.values, transform.values, motion.values, customAttributes) }
        // Each child element fills its own group, and the Layout group also keeps the Constraint's
        // id; sorted keys 1 and 2 then show only the Guideline marked as a guideline.
        assertEquals("[{h=2, id=@1}, {a=1}, {r=9}, {m=3}, {t=4}]", "$groups")
        assertEquals(listOf(false, true), set.keys.sorted().map { set[it]!!.layout.isGuideline })
        // A Motion element outside any Constraint is rejected with this message.
        assertEquals("XML parser error must be within a Constraint 1", assertThrows(RuntimeException::class.java) { constraints("<Motion/>") }.message)
    }

    @Test fun barcodeCallback() {
        val view = DecoratedBarcodeView()
        val received = mutableListOf<Any>()
        PlatformBridge(1, view, object : ScanCallback {
            override fun onResultPoints(points: List<ScanPoint>) { received.addAll(points) }
            override fun onResult(result: ScanResult) { received.add(result) }
        }).apply { onResultPoints(List(25) { ScanPoint() }); onResult(ScanResult()) }
        // The callback sees all 25 points plus the result, 26 items, while the viewfinder keeps
        // only the first 20.
        assertEquals(received.take(20), view.viewFinder.possibleResultPoints)
        assertEquals(26, received.size)
    }

    @Test fun resourceLoaders() {
        val loaders = (2..5).map { WorkmanagerPlugin(context, it).build { _, _ -> object : ModelLoader {} }::class }
        // Arguments 2, 3 and 4 give ContextResourceLoader, and 5 gives ContextUriLoader.
        assertEquals(List(3) { ContextResourceLoader::class } + ContextUriLoader::class, loaders)
        val ring = context.resources.getIdentifier("fallbackring", "raw", "android")
        val openers = listOf(WorkmanagerPlugin(context, 2), plugin)
        // Opens the same raw resource with argument 2 and with argument 1; getDataClass must match
        // the type each one returned, a descriptor class and InputStream.
        val (descriptor, stream) = openers.map { it.open(context.resources, ring, null) }
        assertEquals(listOf(descriptor.javaClass, InputStream::class.java), openers.map { it.getDataClass() })
        plugin.close(stream)
        assertThrows(IllegalStateException::class.java) { (stream as InputStream).read() }
    }

    @Test fun packageInfo() {
        assertEquals(context.packageName, plugin.getPackageInfo(0, context.packageName).packageName)
        assertThrows(PackageManager.NameNotFoundException::class.java) { plugin.getApplicationInfo(0, "no") }
    }

    @Test fun screenOrientation() {
        // Configuration orientation 1, 2 and 0 (portrait, landscape, undefined), each crossed with
        // display rotations 0 to 3.
        val codes = listOf(1, 2, 0).flatMap { orientation ->
            context.resources.configuration.orientation = orientation
            (0..3).map { shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(it); plugin.getScreenOrientation() }
        }
        // Portrait gives 1 at rotations 0 and 1 and 2 at rotations 2 and 3; landscape gives 3 and
        // 4 the same way; undefined gives 5 at every rotation.
        assertEquals(listOf(1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5), codes)
    }

    @Test fun rootChecks() {
        packages.installPackage(PackageInfo().apply { packageName = "c.d" })
        assertTrue(plugin.isAnyPackageFromListInstalled(arrayListOf("a.b", "c.d")))
        assertTrue(WorkmanagerPlugin.checkForBinary("null"))
        // Each detection is logged under RootCheck; the binary check reports /dev/null, a file
        // present on the test host.
        assertEquals(listOf("c.d ROOT management app detected!", "/dev/null binary detected!"), logs("RootCheck"))
    }

    @Test fun callerInstantApp() {
        packages.getInternalMutablePackageInfo(context.packageName).applicationInfo!!.privateFlags = ApplicationInfo.PRIVATE_FLAG_INSTANT
        assertTrue(plugin.isCallerInstantApp())
    }

    @Test fun directionHeuristics() {
        sdk27()
        context.applicationInfo.flags = ApplicationInfo.FLAG_SUPPORTS_RTL
        fun heuristic(setup: TextView.() -> Unit) = BaseOperation.getTextMetricsParams(TextView(context).apply(setup)).textDirection
        // A password transformation forces plain LTR even when textDirection is 4 (RTL).
        assertSame(LTR, heuristic { textDirection = 4; transformationMethod = PasswordTransformationMethod() })
        // textDirection values 4, 3, 7, 6, 2 and 5 map to their heuristics directly; with
        // direction left inherited, layout direction 1 (RTL) gives first-strong RTL and 0 gives
        // first-strong LTR.
        assertEquals(listOf(RTL, LTR, FIRSTSTRONG_RTL, FIRSTSTRONG_LTR, ANYRTL_LTR, LOCALE, FIRSTSTRONG_RTL, FIRSTSTRONG_LTR),
            listOf(4, 3, 7, 6, 2, 5).map { heuristic { textDirection = it } } + listOf(1, 0).map { heuristic { layoutDirection = it } })
    }
}
