/*
 * Runs one deferred unit of work chosen by an integer kind, casting the captured target, payload
 * and extra values to the types that branch expects. The branches are independent of each other.
 * They cover media queue and renderer event reporting, web view and key event forwarding,
 * streaming setup and packet writes, login completion, personalization logging, font loading,
 * service availability checks, and plugin requests that complete a TaskCompletionSource. No state
 * is kept beyond the four constructor values, so a kind paired with values of the wrong types
 * fails at run time with a cast or null error.
 */
package app.dispatch

import analytics.FormatEvent
import analytics.MediaQueueTracker
import analytics.PeriodEventTarget
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import appcore.AppInstance
import arraymap.CompactMap
import authchannel.AuthRequest
import authchannel.ResultCallback
import authconvert.ResultMapper
import authplugin.UserLookup
import availability.ServiceAvailability
import availability.ServiceVersions
import bridge.ErrorFactory
import bridge.ValueHolder
import callbacks.LoaderCallback
import collect.FrozenList
import collect.FrozenListBuilder
import com.appsflyer.internal.AFb1rSDK
import com.appsflyer.internal.AFd1iSDK
import com.appsflyer.internal.AFi1eSDK
import com.appsflyer.internal.AFj1uSDK
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.newrelic.agent.android.activity.NamedActivity
import com.newrelic.agent.android.measurement.MeasurementEngine
import com.newrelic.agent.android.measurement.MeasurementPool
import configdata.ConfigContainer
import configplugin.ConfigPluginHost
import connector.EventConnector
import connector.EventConnectorImpl
import coreplugin.CorePluginHost
import coreplugin.InitializeAppResponse
import crash.CrashReporter
import crashmodel.EventMetadata
import crashplugin.CrashPluginHost
import emoji.FontMetadataLoader
import emoji.LoadCallback
import emojiinit.FontLoaderTask
import events.FormatUpdateEvent
import fonts.FontConfigs
import fragmentfx.AnimationEffect
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.util.AbstractMap
import java.util.Objects
import java.util.concurrent.ThreadPoolExecutor
import keyboard.KeyCodes
import keyboard.KeyEventSender
import loading.LoadInfo
import login.BundleLoginHandler
import login.LoginRequest
import login.NativeLoginHandler
import media.MediaPeriodKey
import media.MediaSourceListener
import player.TrackFormat
import remoteconfig.ConfigComponent
import remoteconfig.ConfigInstance
import remoteconfig.PersonalizationListener
import renderer.RendererEventRelay
import safetynet.AttestationClient
import safetynet.SafetyNetApis
import sdk.LoginFailure
import sdk.ServiceFailure
import session.PeriodRef
import session.SessionListener
import settings.ConfigDefaults
import settings.DefaultsBuilder
import streaming.PacketWriter
import streaming.ResponseHandler
import streaming.SetupResponse
import webview.ReplyCallback
import webview.WebViewClientProxy
import work.ConfigCallable

/** Runs one of several deferred tasks, chosen by [kind], on up to three captured values. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Prepares kind 20: the shared ServiceAvailability instance becomes the target, the context
     * becomes the payload and the task becomes the extra value that branch completes.
     */
    constructor(context: Context, task: TaskCompletionSource<*>) :
        this(ServiceAvailability.instance, context, task, 20)

    /**
     * The unchecked casts are for generic values such as TaskCompletionSource and Map, whose type
     * arguments cannot be checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Only kind decides how the three values are read. Any kind outside 0 to 27, negative ones
        // included, falls through to the final messaging branch.
        when (kind) {
            0 -> {
                val relay = target as PlayerEventRelay
                // The builder is built here, when the task runs, and not when it was posted; the
                // first entry of the built list becomes the playing key.
                val periods = (payload as FrozenListBuilder<*>).build()
                val collector = relay.eventCollector
                val player = collector.player
                val tracker = collector.queueTracker
                tracker.queue = FrozenList.copyOf(periods)
                // With an empty list only the queue is replaced, and the playing and reading keys
                // keep their earlier values.
                if (!periods.isEmpty()) {
                    tracker.playingKey = periods.get(0) as MediaPeriodKey?
                    tracker.readingKey = extra as MediaPeriodKey
                }
                // An existing current key is kept. Only when none is set is one resolved from the
                // player, the new queue, the playing key and the tracker's period.
                if (tracker.currentKey == null) {
                    tracker.currentKey = MediaQueueTracker.resolveCurrentKey(
                        player,
                        tracker.queue as FrozenList<MediaPeriodKey>,
                        tracker.playingKey,
                        tracker.period,
                    )
                }
                // The refresh runs last so that it sees the queue and keys set above.
                tracker.refresh(player.currentTimeline())
            }
            1 -> {
                // The target is a holder whose value is cast to the playback internals that own
                // the event collector.
                val collector = ((target as ValueHolder).value as PlaybackInternals).eventCollector
                val pair = payload as Pair<*, *>
                // The pair carries the window index first and an optional period key second; the
                // exception in extra may be null.
                collector.reportSessionError(pair.first as Int, pair.second as MediaPeriodKey?, extra as Exception?)
            }
            2 -> {
                val relay = target as RendererEventRelay
                val core = relay.listener.player
                val collector = core.eventCollector
                // The event time is taken when this task runs, and the format and details may both
                // be null.
                val eventTime = collector.currentEventTime()
                val format = payload as TrackFormat?
                val details = extra as FormatDetails?
                collector.sendEvent(eventTime, 1009, FormatEvent(eventTime, format, details))
            }
            3 -> {
                // Each request gets its own new reply callback, which is passed to the proxy's api
                // with the proxy itself.
                val reply = ReplyCallback(2)
                val proxy = target as WebViewClientProxy
                proxy.api.onClientCertRequest(proxy, payload as WebView?, extra as ClientCertRequest?, reply)
            }
            4 -> {
                val reply = ReplyCallback(2)
                val proxy = target as WebViewClientProxy
                // Both the web view and the resource request are cast as nullable, so null values
                // are passed through unchanged.
                proxy.api.onResourceRequest(proxy, payload as WebView?, extra as WebResourceRequest?, reply)
            }
            5 -> {
                val ref = target as PeriodRef
                // The window index and period key come from the reference, while the listener that
                // receives them comes from the payload.
                val windowIndex = ref.windowIndex
                val periodKey = ref.periodKey
                (payload as SessionListener).onSessionError(windowIndex, periodKey, extra as Exception?)
            }
            6 -> {
                val sender = target as KeyEventSender
                val codes = payload as KeyCodes
                // The sent event reuses the original KeyEvent's timestamp, so it keeps the time
                // the key arrived rather than the time this task runs.
                sender.sendKeyEvent(false, codes.physical, codes.logical, (extra as KeyEvent).eventTime)
            }
            7 -> {
                val client = (target as ResponseHandler).owner.client
                // The session id is stored before any track handling, so the resumed session sees
                // it.
                client.sessionId = payload as String?
                val response = extra as SetupResponse
                val track = response.trackDetails()
                val session = client.session
                // A track is registered under the response's track index only when the response
                // has track details. The session is resumed in either case.
                if (track != null) {
                    val controller = session.controller
                    val index = response.trackIndex()
                    val registry = controller.trackRegistry
                    registry.entries.put(index, track)
                    session.tracksChanged = true
                }
                session.resume()
            }
            8 -> {
                val writer = target as PacketWriter
                val bytes = payload as ByteArray?
                try {
                    // A write failure is told to the owner's listener unless the channel is closed.
                    writer.output.write(bytes)
                } catch (e: Exception) {
                    // Only Exception is caught here, so an Error still escapes run. When the owner
                    // is already closed, the failure is dropped without notice.
                    if (!writer.owner.closed) {
                        writer.owner.listener.onSendingFailed(bytes, e)
                    }
                }
            }
            9 -> {
                val eventTarget = target as PeriodEventTarget
                val windowIndex = eventTarget.windowIndex
                // The listener comes from the payload and the load info in extra may be null.
                val periodKey = eventTarget.periodKey as MediaPeriodKey?
                (payload as MediaSourceListener).onMediaEvent(windowIndex, periodKey, extra as LoadInfo?)
            }
            10 -> {
                val handler = target as BundleLoginHandler
                val request = payload as LoginRequest
                val values = extra as Bundle
                // On success, complete gets the bundle and no error. If processing throws
                // LoginFailure, complete gets a null bundle and that failure. Any other exception
                // escapes run.
                try {
                    handler.processExtras(request, values)
                    handler.complete(request, values, null)
                } catch (e: LoginFailure) {
                    handler.complete(request, null, e)
                }
            }
            11 -> {
                val handler = target as NativeLoginHandler
                val request = payload as LoginRequest
                val extras = extra as Bundle
                // A ServiceFailure reports its error's type, message and code, with the code
                // turned into text. Any other LoginFailure reports only its message, with null
                // type and code.
                try {
                    handler.processExtras(request, extras)
                    handler.onSuccess(request, extras)
                } catch (e: ServiceFailure) {
                    val error = e.error
                    handler.onFailure(request, error.errorType, error.errorMessage(), error.errorCode.toString())
                } catch (e: LoginFailure) {
                    handler.onFailure(request, null, e.message, null)
                }
            }
            12 -> {
                val listener = target as PersonalizationListener
                val armKey = payload as String?
                val container = extra as ConfigContainer
                val state = listener.state
                // Nothing is logged when there is no connector, when the personalization or values
                // JSON is empty, when the arm key has no metadata, or when the choice id is empty.
                val connector = state.connectorProvider.get() as EventConnector?
                if (connector != null) {
                    val personalization = container.personalization
                    if (personalization.length() >= 1) {
                        val values = container.values
                        if (values.length() >= 1) {
                            val metadata = personalization.optJSONObject(armKey)
                            if (metadata != null) {
                                val choiceId = metadata.optString("choiceId")
                                if (!choiceId.isEmpty()) {
                                    val assignments = state.assignments
                                    // Each arm assignment is logged only once per choice.
                                    synchronized(assignments) {
                                        // Returning inside the lock ends run. For example, if the
                                        // arm already maps to c1, a new c1 logs nothing, while c2
                                        // replaces it and is logged. The map is updated before
                                        // logging, so a repeat of the same choice logs at most
                                        // once.
                                        if (choiceId == assignments[armKey]) {
                                            return
                                        }
                                        assignments[armKey] = choiceId
                                    }
                                    val bundle = Bundle()
                                    bundle.putString("arm_key", armKey)
                                    bundle.putString("arm_value", values.optString(armKey))
                                    bundle.putString("personalization_id", metadata.optString("personalizationId"))
                                    // A missing armIndex is logged as -1, and other missing
                                    // strings are logged as the empty strings that optString
                                    // returns.
                                    bundle.putInt("arm_index", metadata.optInt("armIndex", -1))
                                    bundle.putString("group", metadata.optString("group"))
                                    val connectorImpl = connector as EventConnectorImpl
                                    connectorImpl.logEvent("fp", "personalization_assignment", bundle)
                                    // A second event, under the same origin, carries only the
                                    // choice id.
                                    val choiceBundle = Bundle()
                                    choiceBundle.putString("_fpid", choiceId)
                                    connectorImpl.logEvent("fp", "_fpc", choiceBundle)
                                }
                            }
                        }
                    }
                }
            }
            13 -> {
                val relay = target as RendererEventRelay
                val core = relay.listener.player
                val format = payload as TrackFormat?
                core.videoFormat = format
                val collector = core.eventCollector
                val eventTime = collector.currentEventTime()
                val details = extra as FormatDetails?
                collector.sendEvent(eventTime, 1017, FormatUpdateEvent(eventTime, format, details))
            }
            14 -> {
                // The three values are handed to a static method of that class; this branch does
                // nothing else.
                AFb1rSDK.f(target as AFb1rSDK?, payload as Context?, extra as Intent?)
            }
            15 -> {
                // The three values are handed to a static method of that class.
                AFd1iSDK.a(target as AFd1iSDK?, payload as Throwable?, extra as String?)
            }
            16 -> {
                // The three values are handed to a static method of that class.
                AFj1uSDK.e(target as AFj1uSDK?, payload as AFi1eSDK?, extra as Runnable?)
            }
            17 -> {
                val intent = payload as Intent?
                val task = extra as TaskCompletionSource<Any?>?
                val service = target as com.google.firebase.messaging.IntentHandlingService
                // The finally block completes the task with null whether or not handleIntent
                // throws. Any exception still propagates out of run after the task is completed.
                try {
                    service.handleIntent(intent)
                } finally {
                    task!!.setResult(null)
                }
            }
            18 -> {
                // The three values are handed to a static method of that class.
                MeasurementEngine.a(target as MeasurementEngine?, payload as NamedActivity?, extra as MeasurementPool?)
            }
            19 -> {
                val loaderTask = target as FontLoaderTask
                val callback = payload as LoaderCallback?
                val executor = extra as ThreadPoolExecutor?
                try {
                    // Any Throwable, including the missing provider case, is reported to the
                    // callback and shuts the executor down. On success the executor stays alive
                    // for the loader to use.
                    val config = FontConfigs.create(loaderTask.context)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val loader = config.loader as FontMetadataLoader
                    // The executor is set under the loader's lock before load starts, so the load
                    // sees it.
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    // The load callback wraps the same callback and executor that the failure path
                    // uses.
                    config.loader.load(LoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback!!.onFailed(e)
                    executor!!.shutdown()
                }
            }
            20 -> {
                val minimumVersion = ServiceVersions.minimumVersion
                val availability = target as ServiceAvailability
                val context = payload as Context
                // A status of 0 completes the task with a new attestation client. Any other status
                // fails it with IllegalStateException.
                val status = availability.statusOf(context, minimumVersion)
                val task = extra as TaskCompletionSource<Any?>
                if (status == 0) {
                    val exceptionMapper = com.bumptech.glide.ApiExceptionMapper(2)
                    val mainLooper = Looper.getMainLooper()
                    val settings = com.google.android.gms.common.api.l(exceptionMapper, mainLooper)
                    val safetyNetApi = SafetyNetApis.api
                    task.setResult(AttestationClient(context, null, safetyNetApi, null, settings))
                } else {
                    // Only statuses 1, 2, 3, 9 and 18 get a specific reason. For example, status 2
                    // gives the message ending in the out of date reason, and any other nonzero
                    // status ends in the unknown error text.
                    val reason = when (status) {
                        1 -> "Google Play services is missing on this device."
                        2 -> "The installed version of Google Play services is out of date."
                        3 -> "The installed version of Google Play services has been disabled on this device."
                        9 -> "The version of the Google Play services installed on this device is not authentic."
                        18 -> "Google Play services is currently being updated on this device."
                        else -> "Unknown error."
                    }
                    val message = "SafetyNet unavailable; unable to connect to Google Play Services: " + reason
                    task.setException(IllegalStateException(message))
                }
            }
            21 -> {
                val container = target as ViewGroup
                val effect = extra as AnimationEffect
                // The container ends the view transition before the effect's callback is told that
                // the effect finished.
                container.endViewTransition(payload as View?)
                effect.info.callback.onEffectFinished(effect)
            }
            22 -> {
                val forceRefresh = extra as Boolean?
                val user = UserLookup.currentUser(target as AuthRequest?)
                val result = payload as ResultCallback
                // When the request has no current user, a no-user error is reported and no token
                // is requested.
                if (user == null) {
                    result.error(ErrorFactory.noUser())
                } else {
                    try {
                        // A null forceRefresh throws inside the try and is reported through
                        // result.error, as is any failure of the blocking Tasks.await, which
                        // throws if called on the main thread.
                        val booleanValue: Boolean = forceRefresh!!
                        result.success(
                            ResultMapper.fromTokenResult(
                                Tasks.await(
                                    FirebaseAuth.getInstance(AppInstance.byName(user.appName))
                                        .h(user, booleanValue),
                                ),
                            ),
                        )
                    } catch (e: Exception) {
                        result.error(ErrorFactory.fromException(e))
                    }
                }
            }
            23 -> {
                val app = payload as AppInstance?
                val task = extra as TaskCompletionSource<Any?>
                val pendingTasks = CorePluginHost.pendingTasks
                try {
                    // A null app, a failed check, a failed wait and either null field check all
                    // end up in the catch, which fails the task with that exception.
                    app!!.ensureActive()
                    val name = app.name
                    app.ensureActive()
                    val options = CorePluginHost.optionsFrom(app.context)
                    val dataCollectionEnabled = app.isDataCollectionEnabled()
                    // This blocks until the plugin constants for the app are ready.
                    val pluginConstants = Tasks.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app))
                    val response = InitializeAppResponse()
                    // Both null checks run after all values have been read, so the response is
                    // only completed when every field is present.
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    response.name = name
                    response.options = options
                    response.dataCollectionEnabled = dataCollectionEnabled
                    if (pluginConstants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    response.pluginConstants = pluginConstants
                    task.setResult(response)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
            24 -> {
                val controller = (target as CrashReporter).controller
                // The thread and the wall clock time are read when this task runs, not when it was
                // posted.
                val thread = Thread.currentThread()
                val currentTimeMillis = System.currentTimeMillis()
                val handler = controller.exceptionHandler
                // Non-fatal events are skipped while an uncaught exception is being handled.
                if (handler == null || !handler.handlingException.get()) {
                    // Milliseconds are truncated to whole seconds; for example, 12345 ms becomes
                    // 12 s.
                    val timestampSeconds = currentTimeMillis / 1000L
                    val sessionId = controller.currentSessionId()
                    // With no open session, only a warning is logged and the event is dropped.
                    if (sessionId == null) {
                        Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null)
                    } else {
                        val customKeys = extra as Map<String, String>?
                        val metadata = EventMetadata(sessionId, timestampSeconds, customKeys)
                        val coordinator = controller.coordinator
                        val message = "Persisting non-fatal event for session " + sessionId
                        // The message is logged only when verbose logging is enabled.
                        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                            Log.v("FirebaseCrashlytics", message, null)
                        }
                        // The throwable from the payload is persisted with the current thread, the
                        // error type string and the metadata that holds the session id, the
                        // seconds timestamp and the custom keys.
                        coordinator.persistEvent(payload as Throwable?, thread, "error", metadata, false)
                    }
                }
            }
            25 -> {
                val task = payload as TaskCompletionSource<Any?>
                val app = extra as AppInstance?
                val host = target as CrashPluginHost?
                try {
                    // Only the app named "[DEFAULT]" gets the collection flag, which is read for
                    // the default instance. Any other app gets an empty map.
                    val map: AbstractMap<Any?, Any?> = CompactMap<Any?, Any?>()
                    app!!.ensureActive()
                    if (app.name.equals("[DEFAULT]")) {
                        map.put("isCrashlyticsCollectionEnabled", CrashPluginHost.isCollectionEnabled(host, AppInstance.defaultInstance()))
                    }
                    task.setResult(map)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
            26 -> {
                val app = payload as AppInstance?
                val task = extra as TaskCompletionSource<Any?>
                try {
                    // The description of the default config is copied into a mutable map, then a
                    // "parameters" entry holding the encoded values is added, replacing any entry
                    // with the same key.
                    val config = (app!!.component(ConfigComponent::class.java) as ConfigComponent).defaultConfig()
                    val description = ConfigPluginHost.describe(config)
                    val result = HashMap<Any?, Any?>(description)
                    result.put("parameters", ConfigPluginHost.encodeParameters(config.allValues()))
                    task.setResult(result)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
            27 -> {
                val defaults = target as Map<*, *>?
                val config = payload as ConfigInstance?
                val task = extra as TaskCompletionSource<Any?>
                try {
                    val builder = DefaultsBuilder()
                    builder.values = HashMap()
                    // Default values are stored as strings.
                    for (entry in defaults!!.entries) {
                        val value = entry.value
                        if (value is String) {
                            val key = entry.key as String?
                            builder.values.put(key, value)
                            continue
                        }
                        // Long, Int, Double and Boolean values are stored in their text form; for
                        // example, Int 5 becomes "5", Double 1.5 becomes "1.5" and true becomes
                        // "true".
                        if (value is Long) {
                            val key = entry.key as String?
                            builder.values.put(key, value.toString())
                            continue
                        }
                        if (value is Int) {
                            val key = entry.key as String?
                            val longValue = value.toLong()
                            builder.values.put(key, longValue.toString())
                            continue
                        }
                        if (value is Double) {
                            val key = entry.key as String?
                            builder.values.put(key, value.toString())
                            continue
                        }
                        if (value is Boolean) {
                            val key = entry.key as String?
                            builder.values.put(key, value.toString())
                            continue
                        }
                        // A null value is stored as a null entry, while values of any other type
                        // are skipped.
                        if (value == null) {
                            val key = entry.key as String?
                            builder.values.put(key, null)
                        }
                    }
                    val configDefaults = ConfigDefaults(builder)
                    // The defaults are applied by a callable that runs on the config's executor.
                    // This thread waits for it before the task completes with null.
                    val callable = ConfigCallable(2, config!!, configDefaults)
                    Tasks.await(Tasks.call(config.executor, callable))
                    task.setResult(null)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
            else -> {
                // Any kind without its own branch lands here; the payload is an argument map that
                // must hold a Boolean under "enabled".
                val arguments = payload as Map<*, *>?
                val task = extra as TaskCompletionSource<Any?>
                try {
                    val messaging = FirebaseMessaging.c()
                    val enabled = arguments!!.get("enabled")
                    // A missing or null "enabled" entry throws here and fails the task, as does a
                    // value that is not a Boolean.
                    Objects.requireNonNull(enabled)
                    messaging.i(enabled as Boolean)
                    // The single result entry is read after the setter call, and the map is
                    // returned as the task's result.
                    val map: AbstractMap<Any?, Any?> = CompactMap<Any?, Any?>()
                    map.put("isAutoInitEnabled", messaging.e.g())
                    task.setResult(map)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
        }
    }
}
