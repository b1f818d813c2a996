/*
 * Runs SDK jobs under Robolectric against in-process fakes: login completion, analytics calls,
 * install pings, token refresh, app-event queueing and persistence, property operations and ad
 * callbacks. GraphServer records outgoing requests and zzo records log messages. Most jobs are
 * started through DispatchRunnable or TaskDispatcher, whose integer kind selects the job. Static
 * state in EventQueue, GraphServer and zzo is cleared after every test, while the name order keeps
 * the crash-marking test after installPing.
 */
package sdk

import adsload.PendingLoad
import android.os.Bundle
import app.bridge.PlatformBridge
import app.dispatch.DispatchRunnable
import app.tasks.TaskDispatcher
import com.appsflyer.internal.*
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.mediation.*
import com.google.android.gms.ads.mediation.customevent.*
import com.google.android.gms.internal.ads.zzapv
import com.newrelic.agent.android.measurement.*
import crashguard.CrashShield
import events.*
import java.io.*
import java.util.Date
import login.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.*
import sdkcompat.SdkCompanion

// pingOnlyAfterSuccess marks the SDK crashing for good, so it runs after installPing.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    /**
     * Sets SdkCompanion.context while the test instance is built, before any job runs.
     */
    private val context = RuntimeEnvironment.getApplication().also { SdkCompanion.context = it }
    private val pair = AppTokenPair("t", "app")
    private val denied = arrayOf("error" to "denied", "error_message" to "no")
    private val appPrefs get() = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
    private val pings get() = context.getSharedPreferences("com.facebook.sdk.attributionTracking", 0)

    @After
    fun reset() {
        // Drains queued events and cancels any pending flush, so nothing flushes into the next
        // test's requests.
        EventQueue.run { collection.takeAll(); scheduledFlush?.cancel(false); scheduledFlush = null }
        GraphServer.requests.clear()
        zzo.messages.clear()
    }

    /**
     * Returns the target so the test can read the state the job left on it.
     */
    private fun <T> dispatch(target: T, payload: Any?, extra: Any?, kind: Int) = target.also { DispatchRunnable(it, payload, extra, kind).run() }

    /**
     * Passes the extras as Bundle strings and returns the access token, or the failure text when
     * there is no token.
     */
    private fun login(handler: LoginHandler, kind: Int, vararg extras: Pair<String, String>) =
        dispatch(handler, LoginRequest(), Bundle().apply { extras.forEach { putString(it.first, it.second) } }, kind).run { accessToken ?: failure }

    @Test
    fun browserLoginCompletion() {
        assertEquals("abc", login(BundleLoginHandler(), 10, "access_token" to "abc"))
        assertEquals("no", login(BundleLoginHandler(), 10, *denied))
    }

    @Test
    fun nativeLoginCompletion() {
        assertEquals("abc", login(NativeLoginHandler(), 11, "access_token" to "abc"))
        val service = arrayOf("error_type" to "OAuthException", "error_message" to "bad", "error_code" to "190")
        // A service error is reported as type, message and code joined by ": ".
        assertEquals("OAuthException: bad: 190", login(NativeLoginHandler(), 11, *service))
        assertEquals("no", login(NativeLoginHandler(), 11, *denied))
    }

    @Test
    fun analyticsSdkCalls() {
        val pool = MeasurementPool()
        // received holds one entry per call, listing the arguments it got.
        assertEquals(listOf(context, null), dispatch(AFb1rSDK(), context, null, 14).received.single())
        assertEquals(listOf(null, "failed"), dispatch(AFd1iSDK(), null, "failed", 15).received.single())
        assertEquals(listOf(null), dispatch(AFj1uSDK(), null, null, 16).received)
        assertEquals(Pair(null, pool), dispatch(MeasurementEngine(), null, pool, 18).received.single())
    }

    private fun ping(applicationId: String) = TaskDispatcher(applicationId, context, 24).run()

    @Test
    fun installPing() {
        appPrefs.edit().putString("install_referrer", "ref").commit()
        ping("123")
        val request = GraphServer.requests.single()
        // The request goes to <applicationId>/activities, carrying the install referrer read from
        // the app-event preferences.
        assertEquals("123/activities MOBILE_APP_INSTALL ref", "${request.graphPath} ${request.body!!["event"]} ${request.body["install_referrer"]}")
        // A successful ping records "<applicationId>ping" in the attribution preferences.
        assertTrue(pings.contains("123ping"))
    }

    @Test
    fun pingOnlyAfterSuccess() {
        GraphServer.error = GraphError("down")
        ping("1")
        GraphServer.error = null
        ping("1")
        ping("1")
        // The failed request leaves no mark, so the second ping retries and succeeds. The third
        // finds the mark and sends nothing, leaving two requests.
        assertTrue(pings.contains("1ping") && GraphServer.requests.size == 2)
        CrashShield.handleThrowable(SdkCore.instance, Error())
        ping("2")
        // Once the shield has handled a throwable for the SDK, a ping for a new application id
        // sends nothing.
        assertEquals(2, GraphServer.requests.size)
    }

    /** Refreshes a token expiring at 1000 ms and returns the current one. */
    private fun refresh(token: String?, absolute: Int, relative: Int, vararg granted: String): SessionToken {
        val manager = SdkCompanion.tokenManager()
        fun old(userId: String) = SessionToken("old", "app", userId, listOf("profile"), null, null, null, Date(1000), Date(), null, null)
        manager.setCurrentToken(old("u1"), false)
        val callback = TokenRefreshCallback(manager, old(String("u1".toCharArray()))).apply { // an equal user id in another string
            refreshResult.run { accessToken = token; expiresAt = absolute; expiresIn = relative }
            // permissions replace the token's own only when the permissions call succeeded, that
            // is when any were granted.
            permissionsCallSucceeded.set(granted.isNotEmpty())
            permissions.addAll(granted)
        }
        // Set before the job, so the check below shows that the callback cleared it.
        manager.refreshInProgress.set(true)
        var answered: GraphResult? = null
        // Kind 25 completes the batch, calling its callbacks and answering the GraphCallback with
        // the paired result.
        TaskDispatcher(25, arrayListOf(android.util.Pair(GraphCallback { answered = it }, GraphResult(null))), GraphBatch().apply { callbacks.add(callback) }).run()
        assertTrue(answered != null && !manager.refreshInProgress.get())
        return manager.currentToken!!
    }

    @Test
    fun tokenRefresh() {
        val token = refresh("new", 0, 3600, "email")
        assertTrue(token.token == "new" && token.permissions == setOf("email"))
        // An expiresIn of 3600 sets the expiry about an hour from now, within 5 seconds.
        assertEquals(3600.0, (token.expires.time - System.currentTimeMillis()) / 1000.0, 5.0)
    }

    @Test
    fun expiryAbsoluteThenRelative() {
        // An absolute expiry in seconds takes priority: 2_000_000_000 s becomes
        // Date(2_000_000_000_000).
        assertEquals(Date(2_000_000_000_000), refresh(null, 2_000_000_000, 3600).expires)
        // A relative expiry alone is no usable result.
        assertEquals(Date(1000), refresh(null, 0, 3600).expires)
        // With neither expiry nor granted permissions, the old expiry and profile permission are
        // kept even though the token text changes.
        refresh("new", 0, 0).run { assertTrue(expires == Date(1000) && permissions == setOf("profile")) }
    }

    private fun queue(count: Int) = repeat(count) { TaskDispatcher(26, pair, LoggedEvent("{}")).run() }

    @Test
    fun appEventQueue() {
        queue(1)
        val scheduled = EventQueue.scheduledFlush!!
        queue(1)
        // The second event reuses the flush scheduled by the first, and both events stay queued.
        assertTrue(scheduled === EventQueue.scheduledFlush && EventQueue.collection.eventCount() == 2)
    }

    @Test
    fun hundredEventThreshold() {
        queue(100)
        SdkCompanion.mode = FlushMode.EXPLICIT_ONLY
        // In explicit-only mode the 101st event triggers no flush. Back in auto mode the 102nd
        // flushes all 102 events together.
        queue(1)
        SdkCompanion.mode = FlushMode.AUTO
        queue(1)
        val body = GraphServer.requests.single().body!!
        assertEquals("EVENT_THRESHOLD 102", "${body["flush_reason"]} ${body.getJSONArray("custom_events").length()}")
    }

    @Test
    fun persistBatch() {
        repeat(2) { TaskDispatcher(27, pair, EventBatch().apply { add(LoggedEvent("{}")) }).run() }
        val stored = ObjectInputStream(File(context.filesDir, "AppEventsLogger.persistedevents").inputStream()).readObject() as Map<*, *>
        // The second batch for the same pair adds to the stored list instead of replacing it,
        // giving two events.
        assertEquals(2, (stored[pair] as List<*>).size)
    }

    private fun reportKits(): List<LoggedEvent> {
        TaskDispatcher(28, context, EventLogger("app")).run()
        // Waits on an empty task so that work already queued on the scheduler finishes before the
        // queue is drained.
        EventQueue.scheduler.submit {}.get()
        return EventQueue.collection.takeAll().values.flatMap { it.events }
    }

    @Test
    fun kitsReportOnBitmaskChange() {
        appPrefs.edit().putInt("kitsBitmask", 5).commit()
        // No kit class is on the classpath: the mask is 0.
        assertTrue(reportKits().single().json.contains("fb_sdk_initialize") && appPrefs.getInt("kitsBitmask", 5) == 0)
        // The stored mask already matches, so nothing is reported the second time.
        assertTrue(reportKits().isEmpty())
    }

    /**
     * Strips "$" from the printed operations, so the expected JSON uses plain operation names.
     */
    private fun identify(build: PlatformBridge.() -> Unit) = "${PlatformBridge(11).apply(build).primary}".replace("$", "")

    @Test
    fun identifyOperations() {
        // Operations are grouped by type in insertion order, each mapping the property to its
        // value.
        assertEquals("""{"set":{"age":5},"add":{"tags":"x"}}""", identify { addPropertyOperation(5, "\$set", "age"); addPropertyOperation("x", "\$add", "tags") })
    }

    @Test
    fun identifyRefusals() {
        assertEquals("""{"set":{"age":5}}""", identify {
            addPropertyOperation(5, "\$set", "age")
            addPropertyOperation(6, "\$add", "age")
            addPropertyOperation(null, "\$set", "name")
            addPropertyOperation(1, "\$set", "")
            addClearAllOperation()
        })
        // clearAll first blocks the later property operation. It prints as "-".
        assertEquals("""{"clearAll":"-"}""", identify { addClearAllOperation(); addPropertyOperation(5, "\$set", "age") })
    }

    @Test
    fun adListener() {
        val listener = MediationNativeListener()
        val adapter = CustomEventAdapter()
        PlatformBridge(4, listener, adapter).run {
            onAdFailedToLoad(3); onAdFailedToLoad(AdError(3, "", "")); onAdClicked(); onAdClosed()
            onAdImpression(); onAdLeftApplication(); onAdLoaded(UnifiedNativeAdMapper()); onAdOpened()
        }
        // Each of the eight callbacks reaches the mediation listener with the adapter as its
        // second argument.
        assertEquals(8, listener.calls.count { it[1] === adapter })
        // Each forwarded call also logs one message naming the call.
        assertEquals(listener.calls.map { "Custom event adapter called ${it[0]}." }, zzo.messages)
    }

    @Test
    fun adUrlError() {
        val load = PendingLoad()
        PlatformBridge(4, load, "ad.test").zza(zzapv("timeout"))
        // The failed URL is logged together with the exception's class name and message.
        assertEquals(listOf("Failed to load URL: ad.test\n${zzapv::class.java.name}: timeout"), zzo.messages)
        // The pending load is completed with null instead of being left open.
        assertNull(load.getNow(Unit))
    }
}
