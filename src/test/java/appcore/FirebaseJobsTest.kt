/*
 * Robolectric tests that drive DispatchRunnable and TaskDispatcher by their kind numbers against
 * auth, messaging, crash-reporting, config, app-check and component-registry objects. Most results
 * are read through outcome, which awaits a TaskCompletionSource the job settles; crash tests read
 * the JSON files written under the sessions directory, and personalization tests read the events
 * EventConnectorImpl logs. Apps made with app are deleted after each test.
 */
package appcore

import android.content.*
import android.content.pm.*
import app.dispatch.DispatchRunnable
import app.tasks.TaskDispatcher
import appcheck.*
import authchannel.*
import authimpl.AppUserImpl
import authmodel.TokenResult
import availability.ServiceVersions
import bridge.ChannelError
import cleanup.PluginState
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.tasks.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.*
import components.*
import configdata.ConfigContainer
import connector.EventConnectorImpl
import coreplugin.InitializeAppResponse
import crash.*
import crashplugin.CrashPluginHost
import crashutil.SessionStore
import executors.CompletableResult
import inject.*
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.*
import java.util.concurrent.*
import metadata.MetadataStore
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import pubsub.*
import registry.InstanceCache
import remoteconfig.*
import safetynet.AttestationClient
import workers.WorkerSet

@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val apps = ArrayList<AppInstance>()
    private val sessions = File(context.filesDir, "sessions")
    /**
     * Session "s0" on the sessions directory; its WorkerSet's single disk-write thread runs the
     * writes setUserName waits for.
     */
    private val store = MetadataStore("s0", SessionStore(sessions), WorkerSet())
    private val controller = CrashController(context, store)
    private val core = CrashCore(controller, OnDemandCounters())
    private val connector = EventConnectorImpl()
    private val personalization = PersonalizationListener(PersonalizationState(LazyProvider { connector }))
    private val storage = TokenStorage(context, "app")

    @After
    fun deleteApps() = apps.forEach { runCatching { it.delete() } }

    private fun app(name: String) = AppInstance(name, context).also { apps += it }

    private fun dispatch(target: Any?, payload: Any?, extra: Any?, kind: Int) = DispatchRunnable(target, payload, extra, kind).run()

    private fun task(kind: Int, first: Any?, second: Any?) = TaskDispatcher(kind, first, second).run()

    /**
     * Returns the task's value, or on failure the exception's cause, since Tasks.await wraps a
     * failed task's exception in an ExecutionException.
     */
    private fun outcome(job: (TaskCompletionSource<Any?>) -> Unit) = TaskCompletionSource<Any?>().let {
        job(it)
        runCatching { Tasks.await(it.task) }.getOrElse { error -> error.cause }
    }

    private fun read(file: String, session: String = "s1") = File(sessions, "$session/$file").readText()

    /**
     * Parses every event_ file of session s1; fails if that session directory is missing.
     */
    private fun events() = File(sessions, "s1").listFiles { file -> file.name.startsWith("event_") }!!.map { JSONObject(it.readText()) }

    /**
     * Kind 12 with the given arm key and a container whose only metadata entry, under k, carries
     * the given choiceId, arm index 2 and group G.
     */
    private fun personalize(arm: String, choice: String) = dispatch(
        personalization, arm,
        ConfigContainer(JSONObject("{k:v}"), JSONObject("{k:{choiceId:$choice,personalizationId:p,armIndex:2,group:G}}")), 12,
    )

    @Test
    fun personalizationLogged() {
        personalize("k", "c1")
        // One assignment yields two events under origin "fp": the assignment with the arm's
        // fields, then _fpc carrying the choice id.
        assertEquals(listOf("fp" to "personalization_assignment", "fp" to "_fpc"), connector.logged.map { it.first to it.second })
        val (assignment, choice) = connector.logged
        assertEquals(listOf("k", "v", "p", 2, "G"), listOf("arm_key", "arm_value", "personalization_id", "arm_index", "group").map(assignment.third::get))
        assertEquals("c1", choice.third.getString("_fpid"))
    }

    @Test
    fun choiceDedup() {
        personalize("k", "c1")
        personalize("k", "c1")
        // Repeating the same choice for the same key logs nothing.
        assertEquals(2, connector.logged.size)
        personalize("k", "c2")
        personalize("other", "c3")
        // A new choice for k and an arm key absent from the metadata add two events between them.
        assertEquals(4, connector.logged.size)
    }

    @Test
    fun messagingIntentHandled() {
        val handled = ArrayList<Intent?>()
        val service = object : IntentHandlingService() {
            override fun onBind(intent: Intent?) = null

            override fun handleIntent(intent: Intent?) {
                handled += intent
                throw IllegalStateException()
            }
        }
        val intent = Intent("message")
        // handleIntent's exception escapes run, yet the source is still settled with null, and the
        // intent reached the handler.
        assertNull(outcome { assertThrows(IllegalStateException::class.java) { dispatch(service, intent, it, 17) } })
        assertEquals(listOf(intent), handled)
    }

    /**
     * Installs the Play services package with the given version code and enabled flag in
     * Robolectric's package manager.
     */
    private fun installPlayServices(version: Int, enabled: Boolean = true) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = version.toLong()
            applicationInfo = ApplicationInfo().also { it.enabled = enabled }
        },
    )

    @Test
    fun attestationClientProvided() {
        installPlayServices(ServiceVersions.minimumVersion)
        assertSame(context, (outcome { DispatchRunnable(context, it).run() } as AttestationClient).context)
    }

    @Test
    fun unavailableStatusMapsToMessage() {
        // Each status is checked by the text after "Services: " in the failure message.
        fun reason() = (outcome { DispatchRunnable(context, it).run() } as IllegalStateException).message!!.substringAfter("Services: ")
        // Nothing installed, a version one below the minimum, and a disabled package each map to
        // their own message.
        assertEquals("Google Play services is missing on this device.", reason())
        installPlayServices(ServiceVersions.minimumVersion - 1)
        assertEquals("The installed version of Google Play services is out of date.", reason())
        installPlayServices(ServiceVersions.minimumVersion, enabled = false)
        assertEquals("The installed version of Google Play services has been disabled on this device.", reason())
    }

    /**
     * Lazy, so only tests that ask for it create and track this app.
     */
    private val authApp by lazy { app("auth") }

    /**
     * Primes the auth instance of authApp with a user, a token result and an optional error, then
     * runs kind 22 with a callback that stores either the result map or the error; the reply is
     * read right after run returns.
     */
    private fun idToken(user: AppUserImpl?, forceRefresh: Boolean?, error: Exception? = null): Any? {
        with(FirebaseAuth.getInstance(authApp)) {
            currentUser = user
            tokenResult = TokenResult("t", emptyMap(), 1, 2, 3, "password")
            this.error = error
        }
        var reply: Any? = null
        val callback = object : ResultCallback {
            override fun success(result: Map<String, Any?>?) { reply = result }

            override fun error(error: Throwable) { reply = error }
        }
        dispatch(AuthRequest("auth"), callback, forceRefresh, 22)
        return reply
    }

    @Test
    fun idTokenForSignedInUser() {
        val token = idToken(AppUserImpl("auth"), true) as Map<*, *>
        // expirationTimestamp is the third number given to TokenResult, 3.
        assertEquals(listOf("t", 3L, "password"), listOf("token", "expirationTimestamp", "signInProvider").map(token::get))
    }

    @Test
    fun idTokenErrors() {
        assertEquals("NO_CURRENT_USER", (idToken(null, true) as ChannelError).code)
        assertEquals("offline", (idToken(AppUserImpl("auth"), false, IOException("offline")) as ChannelError).message)
        // A null forceRefresh fails as well.
        assertTrue(idToken(AppUserImpl("auth"), null) is ChannelError)
    }

    @Test
    fun initializeAppResponse() {
        // The registry entry maps an app to its name; it is cleared before the assertions run.
        FlutterFirebasePluginRegistry.plugins["x"] = { it.name }
        val response = outcome { dispatch(null, app("core"), it, 23) } as InitializeAppResponse
        FlutterFirebasePluginRegistry.plugins.clear()
        assertEquals(listOf("core", true, mapOf("x" to "core")), listOf(response.name, response.dataCollectionEnabled, response.pluginConstants))
    }

    @Test
    fun deletedAppFailsItsTasks() {
        val app = app("gone").apply { delete() }
        assertEquals("FirebaseApp was deleted", (outcome { dispatch(null, app, it, 23) } as IllegalStateException).message)
        // Kinds 23 and 25 and task 15 all fail with IllegalStateException for a deleted app.
        assertTrue(outcome { dispatch(null, it, app, 25) } is IllegalStateException)
        assertTrue(outcome { task(15, it, "gone") } is IllegalStateException)
    }

    @Test
    fun nonFatalEventPersisted() {
        dispatch(core, RuntimeException(), null, 24)
        // With no open session the event is dropped and the sessions directory is never created.
        assertFalse(sessions.exists())
        controller.openSession("s1", false)
        dispatch(core, RuntimeException(), mapOf("k" to "v"), 24)
        val event = events().single()
        assertEquals(listOf("error", false, "v"), listOf(event["type"], event["fatal"], event.getJSONObject("customKeys")["k"]))
        // The timestamp is in seconds, allowed within 2 of the current time.
        assertEquals(System.currentTimeMillis() / 1000.0, event.getDouble("timestamp"), 2.0)
        controller.exceptionHandler = CrashHandler().apply { handlingException.set(true) }
        // While the handler is already handling an exception, no event is written.
        dispatch(core, RuntimeException(), null, 24)
        assertEquals(1, events().size)
    }

    @Test
    fun crashCollectionConstants() {
        assertEquals(mapOf("isCrashlyticsCollectionEnabled" to true), outcome { dispatch(CrashPluginHost(), it, app("[DEFAULT]"), 25) })
        // Only the default app reports collection enabled; any other app gets an empty map.
        assertEquals(emptyMap<Any, Any>(), outcome { dispatch(CrashPluginHost(), it, app("other"), 25) })
    }

    @Test
    fun remoteConfigConstants() {
        // Runnable::run runs the component's tasks on the calling thread.
        val component = ConfigComponent(Runnable::run).apply { defaultConfig().activated = mapOf("p" to "1") }
        val constants = outcome { dispatch(null, app("rc").apply { components[ConfigComponent::class.java] = component }, it, 26) } as Map<*, *>
        assertEquals(43200L, constants["minimumFetchInterval"])
        val parameter = (constants["parameters"] as Map<*, *>)["p"] as Map<*, *>
        assertEquals("remote", parameter["source"])
        // An activated value reports source remote and its bytes.
        assertArrayEquals("1".toByteArray(), parameter["value"] as ByteArray)
    }

    @Test
    fun configDefaultsConvertedAndApplied() {
        var executed = 0
        val config = ConfigInstance { executed++; it.run() }
        // Kind 27 replaces each non-null default with its string form, keeps null as null, and
        // applies them through the config's executor exactly once; the task completes with null.
        assertNull(outcome { dispatch(mapOf("a" to "x", "b" to 5, "c" to 1.5, "d" to null, "e" to true, "f" to 7L), config, it, 27) })
        assertEquals(1, executed)
        assertEquals(mapOf("a" to "x", "b" to "5", "c" to "1.5", "d" to null, "e" to "true", "f" to "7"), config.defaults!!.values)
    }

    @Test
    fun messagingAutoInit() {
        assertEquals(mapOf("isAutoInitEnabled" to true), outcome { dispatch(null, mapOf("enabled" to true), it, 28) })
        // Without an enabled entry the call fails with NullPointerException.
        assertTrue(outcome { dispatch(null, emptyMap<Any, Any>(), it, 28) } is NullPointerException)
    }

    @Test
    fun appCheckTokenJsonRoundTrip() {
        val prefs = storage.prefs.get() as SharedPreferences
        val token = StoredAppCheckToken("t1", 1000, 3600000)
        // Task 2 stores the token; a fresh manager loads it back with task 1.
        task(2, AppCheckManager(storage), token)
        val restored = AppCheckManager(storage)
        assertNull(outcome { task(1, restored, it) })
        assertEquals(token, restored.cachedToken)
        prefs.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "BOGUS").commit()
        // A stored token type it cannot read still completes the load with null, and all stored
        // preferences are cleared.
        assertNull(outcome { task(1, restored, it) })
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun messagingTokenFetch() {
        Rpc.error = IOException()
        // The Rpc error comes back as the very failure; once it is cleared, the stored token is
        // returned.
        assertSame(Rpc.error, outcome { task(3, TokenStore(context, "42"), it) })
        Rpc.token = "tok"
        Rpc.error = null
        assertEquals("tok", outcome { task(3, TokenStore(context, "42"), it) })
    }

    @Test
    fun deferredProviderProvidedOnce() {
        val deferred = DeferredProvider()
        val handled = ArrayList<Any>()
        deferred.pendingHandler = DeferredHandler { handled.addAll(listOf(it, Thread.holdsLock(deferred))) }
        val provider = ValueProvider { "v" }
        task(5, deferred, provider)
        // Task 5 hands the provider to the pending handler outside the deferred's monitor and then
        // makes it the delegate.
        assertEquals(listOf(provider, false), handled)
        assertSame(provider, deferred.delegate)
        // A second provide fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { task(5, deferred, provider) }
    }

    @Test
    fun pendingSetParksOrResolves() {
        val pending = PendingSet()
        val provider = ValueProvider { "v" }
        // While values is null the provider is parked in providers; once values exists, task 6
        // adds the provider's value instead.
        task(6, pending, provider)
        assertEquals(setOf(provider), pending.providers)
        pending.values = HashSet()
        task(6, pending, provider)
        assertEquals(setOf("v"), pending.values)
    }

    @Test
    fun publishedEventReachesSubscriber() {
        val received = ArrayList<PublishedEvent>()
        val event = PublishedEvent(String::class.java, "x")
        // Task 7 takes a map entry whose key is the subscriber, and delivers the event to it.
        task(7, mapOf(EventSubscriber { received += it } to null).entries.single(), event)
        assertEquals(listOf(event), received)
    }

    @Test
    fun callableSettlesResult() {
        val done = ResultHolder(CompletableResult())
        task(11, Callable { 42 }, done)
        assertEquals(42, done.result.value)
        val failed = ResultHolder(CompletableResult())
        val error = IOException()
        // Task 11 settles the holder's result with the callable's value or its very exception.
        task(11, Callable { throw error }, failed)
        assertSame(error, failed.result.failure)
    }

    @Test
    fun instanceCacheReset() {
        val cache = InstanceCache().apply { listeners += "listener" }
        InstanceCache.instances["app"] = cache
        // Task 14 clears the listeners and removes the cache from the shared instances, completing
        // with null.
        assertNull(outcome { task(14, cache, it) })
        assertTrue(cache.listeners.isEmpty() && InstanceCache.instances.isEmpty())
    }

    @Test
    fun appDeletedByName() {
        app("deleted")
        // This constructor takes the name first and the kind last; afterward the name no longer
        // resolves.
        assertNull(outcome { TaskDispatcher("deleted", it, 15).run() })
        assertThrows(IllegalStateException::class.java) { AppInstance.byName("deleted") }
    }

    @Test
    fun crashSessionOpened() {
        task(16, controller, "s1")
        assertEquals("s1", controller.currentSessionId())
        // Task 16 makes s1 current and writes session-start with the package name as app.
        assertEquals(context.packageName, JSONObject(read("session-start"))["app"])
    }

    @Test
    fun onDemandFatalReported() {
        controller.openSession("s1", false)
        core.counters.recorded.set(3)
        core.counters.dropped.set(1)
        task(17, core, RuntimeException())
        // Without a settings provider, task 17 writes no event.
        assertTrue(events().isEmpty())
        controller.settingsProvider = object : SettingsProvider {}
        task(17, core, RuntimeException())
        val keys = JSONObject(read("internal-keys"))
        // The recorded and dropped counters are written as strings into internal-keys, then an
        // on-demand event follows.
        assertEquals(listOf("3", "1"), listOf("recorded", "dropped").map { keys["com.crashlytics.on-demand.$it-exceptions"] })
        assertEquals("on-demand", events().single()["type"])
    }

    private fun setUserName(name: String): String? {
        File(sessions, "s0/user-data").delete()
        task(18, core, name)
        // An empty task on the single-thread disk-write executor finishes only after the earlier
        // write, so the file is read once written; null means nothing was written.
        store.workers.diskWrite.submit {}.get()
        return runCatching { JSONObject(read("user-data", "s0")).getString("userId") }.getOrNull()
    }

    @Test
    fun userNameWrittenWhenChanged() {
        // Surrounding spaces are trimmed, and setting the same name again writes nothing.
        assertEquals("alice", setUserName(" alice "))
        assertNull(setUserName("alice"))
    }

    @Test
    fun userNameSanitizedAt1024() {
        val name = "a".repeat(1024)
        // Names are cut to 1024 characters, so two names differing only after that count as the
        // same and the second writes nothing.
        assertEquals(name, setUserName(name + "b"))
        assertNull(setUserName(name + "c"))
    }

    @Test
    fun pluginStateCleared() {
        val state = PluginState().apply { listeners["app"] = "listener" }
        // Task 19 clears the listeners and completes with null.
        assertNull(outcome { task(19, state, it) })
        assertTrue(state.listeners.isEmpty())
    }

    @Test
    fun sessionMetadataEntriesWritten() {
        task(22, store, listOf("r1", "r2"))
        // Task 22 writes the entries as a JSON array to rollouts-state of s0.
        assertEquals("[\"r1\",\"r2\"]", read("rollouts-state", "s0"))
    }

    @Test
    fun backgroundIntentHandedToService() {
        val latch = CountDownLatch(1)
        val intent = Intent("background")
        task(23, intent, latch)
        // Task 23 has counted down the latch by the time it returns, and the same intent is last
        // in the service's w.intents.
        assertEquals(0, latch.count)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.w.intents.last())
    }
}
