/*
 * Packs many small deferred jobs into one Runnable: the integer kind picks a branch of run(), and
 * the untyped slots first and second carry that branch's inputs, which are cast to the types the
 * branch expects. The branches restore and save an App Check token in shared preferences, and
 * complete TaskCompletionSource instances from work results. Others forward values to channel
 * results and listeners, run crash-reporting hooks, apply access-token refresh results, queue app
 * events and send a one-time install ping. Instances share no state with each other; each branch
 * touches only the objects passed in or the static objects it names. A kind outside 0 to 28 falls
 * to the serial-runner branch, so a wrong kind or a mismatched argument pair shows up only as a
 * ClassCastException at run time.
 */
package app.tasks

import activity.BackDispatcher
import activity.HostActivity

import adapter.LayoutListenerAdapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.util.Pair

import appcheck.AppCheckManager
import appcheck.StoredAppCheckToken
import appcheck.TokenStorage

import apps.AppHandle

import channel.ChannelResult

import cleanup.PluginState

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.ResultHolder
import com.google.firebase.messaging.TokenStore

import crash.CrashController
import crash.CrashCore

import crashguard.CrashShield

import crashutil.KeySanitizer

import device.DeviceIds

import enums.EnumIndex

import events.AppTokenPair
import events.EventBatch
import events.EventLogger
import events.EventPersistence
import events.EventQueue
import events.FlushMode
import events.FlushReason
import events.LoggedEvent

import executors.ThreadConfig

import fragment.PolicyViolation

import futures.CancelledMarker

import graphapi.ActivityKind
import graphapi.GraphPayloads

import inject.ValueProvider

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import listeners.ListenerEvent

import metadata.MetadataStore

import components.DeferredProvider
import components.PendingSet

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import pending.PendingFuture

import pubsub.EventSubscriber
import pubsub.PublishedEvent

import registry.InstanceCache

import sdk.GraphBatch
import sdk.GraphCallback
import sdk.GraphResult
import sdk.LogCategory
import sdk.SdkCore
import sdk.SdkException
import sdk.SessionToken
import sdk.TokenManager
import sdk.TokenRefreshCallback

import sdkcompat.SdkCompanion

import sdkutil.AttributionLoader
import sdkutil.SdkLogger

import sequencing.QueuedTask
import sequencing.SerialRunner

import tokens.TokenTypes

import video.VideoEventDispatcher

import window.WindowLayoutState

import work.WorkRunner

/**
 * All three values are fixed at construction, so an instance always runs the same branch with the
 * same inputs however many times it is posted or run.
 */
class TaskDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Runnable {

    /**
     * Takes the same three values in reverse order and only reorders them, so second still lands
     * in the second slot and kind in the kind slot.
     */
    constructor(second: String, first: Any?, kind: Int)
        : this(kind, first, second)

    /**
     * Runs exactly one branch per call; branches that finish early use return, which ends run()
     * itself rather than just the branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val dispatcher = first as VideoEventDispatcher
                val collector = dispatcher.listener.player.analyticsCollector
                val eventTime = collector.readingPeriodEventTime()
                // Sends the event under id 1019 with a listener event holding the string from
                // second and the number 21; the time comes from the collector's currently reading
                // period.
                collector.sendEvent(eventTime, 1019, ListenerEvent(eventTime, second as String, 21))
            }

            1 -> {
                val manager = first as AppCheckManager
                val completion = second as TaskCompletionSource<Any?>

                val TAG = TokenStorage.logger.tag
                val prefs = manager.tokenStorage.prefs
                // Both the type and the token must be present; if either key is missing, nothing
                // is restored and the completion below still succeeds.
                val storedTokenType = (prefs.get() as SharedPreferences).getString(
                    "com.google.firebase.appcheck.TOKEN_TYPE", null
                )
                val storedToken = (prefs.get() as SharedPreferences).getString(
                    "com.google.firebase.appcheck.APP_CHECK_TOKEN", null
                )

                var tokenToRestore: StoredAppCheckToken? = null
                if (storedTokenType != null && storedToken != null) {
                    try {
                        // The ordinal of the parsed type picks the decoder: ordinal 0 decodes the
                        // stored JSON form, and ordinal 1 takes the raw string as the token.
                        when (EnumIndex.ordinalOf(TokenTypes.parse(storedTokenType))) {
                            0 -> tokenToRestore = StoredAppCheckToken.fromJson(storedToken)    // DEFAULT_APP_CHECK_TOKEN
                            1 -> tokenToRestore = StoredAppCheckToken.fromRawToken(storedToken)    // UNKNOWN_APP_CHECK_TOKEN
                            else -> Log.e(TAG, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        }
                    } catch (e: IllegalArgumentException) {
                        // A type string that fails to parse removes both keys, so the next restore
                        // starts from an empty store instead of failing the same way again.
                        Log.e(TAG, "Failed to parse TokenType of stored token  with type [$storedTokenType] with exception: ${e.message}", null)
                        (prefs.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                            .apply()
                    }
                }
                if (tokenToRestore != null) {
                    // Only a decoded token replaces the cached one; a missing or unreadable entry
                    // leaves any existing cache untouched.
                    manager.cachedToken = tokenToRestore
                }

                // The completion is resolved with null on every path that reaches here, so waiters
                // learn that the restore finished, not whether a token was found.
                completion.setResult(null)
            }

            2 -> {
                val storage = (first as AppCheckManager).tokenStorage
                val token = second as StoredAppCheckToken
                val isDefaultToken = token is StoredAppCheckToken
                val prefs = storage.prefs
                if (isDefaultToken) {
                    val editor = (prefs.get() as SharedPreferences).edit()
                    // Serializes token, receivedAt and expiresIn as one JSON object; this is the
                    // string that kind 1 passes to fromJson when ordinal 0 is stored.
                    val serialized: String? = try {
                        val json = JSONObject()
                        json.put("token", token.token)
                        json.put("receivedAt", token.receivedAt)
                        json.put("expiresIn", token.expiresIn)
                        json.toString()
                    } catch (e: JSONException) {
                        Log.e("c6.b", "Could not serialize token: " + e.message)
                        // On a serialization failure the value becomes null, and putString with
                        // null removes the key, while the type key is still written; kind 1 then
                        // finds a type but no token and restores nothing.
                        null
                    }
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so this branch never waits on storage.
                    editor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                        .apply()
                } else {
                    (prefs.get() as SharedPreferences).edit()
                        .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                        .apply()
                }
            }

            3 -> {
                val completion = second as TaskCompletionSource<Any?>
                val messaging = first as TokenStore
                try {
                    // Any exception from getToken is routed to the completion instead of escaping
                    // run(), so the executor thread never sees it.
                    val result = messaging.getToken()
                    completion.setResult(result)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            4 -> {
                val hostActivity = first as HostActivity
                val dispatcher = second as BackDispatcher
                // Delegates to a static helper with the activity and the back dispatcher; this
                // branch does nothing else.
                HostActivity.addObserverForBackInvoker(hostActivity, dispatcher)
            }

            5 -> {
                val provider = first as DeferredProvider
                val valueProvider = second as ValueProvider
                // The shared empty delegate marks a provider that is not yet set; any other
                // delegate means provide already ran, so a second call fails before any state
                // changes.
                if (provider.delegate !== DeferredProvider.emptyDelegate) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Taking the pending handler, clearing it and installing the delegate happen under
                // one lock, so a concurrent reader sees either the old pair or the new one, never
                // a mix.
                val handler = synchronized(provider) {
                    val pending = provider.pendingHandler
                    provider.pendingHandler = null
                    provider.delegate = valueProvider
                    pending
                }
                // The handler runs after the synchronized block ends, so the provider's monitor is
                // not held while handler code executes.
                handler.handle(valueProvider)
            }

            6 -> {
                val pendingSet = first as PendingSet
                val valueProvider = second as ValueProvider
                synchronized(pendingSet) {
                    // A null values set means values are not being collected yet, so the provider
                    // is kept to resolve later; otherwise it is resolved now and its value added,
                    // all under the set's lock.
                    if (pendingSet.values == null) {
                        pendingSet.providers.add(valueProvider)
                    } else {
                        pendingSet.values!!.add(valueProvider.get())
                    }
                }
            }

            7 -> {
                // first is a map entry whose key is the subscriber; the entry's value is not used.
                val subscriber = (first as Map.Entry<*, *>).key as EventSubscriber
                val event = second as PublishedEvent
                subscriber.handle(event)
            }

            8 -> {
                val result = first as ChannelResult
                val payload = second as Map<*, *>
                result.success(payload)
            }

            9 -> {
                val result = first as ChannelResult
                val exception = second as IllegalStateException
                val message = "Caught IllegalStateException: ${exception.message}"
                // Passes null, the fixed string IllegalStateException and the prefixed message; an
                // exception message x becomes "Caught IllegalStateException: x".
                result.error(null, "IllegalStateException", message)
            }

            10 -> {
                val config = first as ThreadConfig
                val task = second as Runnable
                // Priority and an optional thread policy are set on the current thread before the
                // task runs and stay in effect on that thread afterwards; a null policy keeps the
                // thread's existing one.
                android.os.Process.setThreadPriority(config.priority)
                val threadPolicy = config.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                task.run()
            }

            11 -> {
                val callable = first as Callable<*>
                val holder = second as ResultHolder
                try {
                    // Success completes the holder's result and any Exception fails it, so the
                    // holder ends in one of the two states unless call throws an Error.
                    val result = callable.call()
                    holder.result.complete(result)
                } catch (e: Exception) {
                    holder.result.fail(e)
                }
            }

            12 -> {
                val violation = first as PolicyViolation
                val fragmentName: String = second as String
                // Logs the violation with the fragment name and then rethrows it, so this branch
                // always ends by throwing on the running thread.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }

            13 -> {
                val adapter = first as LayoutListenerAdapter
                val layoutState = second as WindowLayoutState
                // Hands the layout state straight to the adapter's consumer on the current thread.
                adapter.consumer.accept(layoutState)
            }

            14 -> {
                val completion = second as TaskCompletionSource<Any?>
                val cache = first as InstanceCache
                try {
                    // The instance is reset before the static cache is cleared; if reset throws,
                    // the cache stays as it was and the exception goes to the completion.
                    cache.reset()
                    InstanceCache.instances.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            15 -> {
                val appName = second as String
                val completion = first as TaskCompletionSource<Any?>

                try {
                    // A failure to look up the app by name goes to setException, while an
                    // IllegalStateException from delete is ignored and still counts as success.
                    val app = AppHandle.byName(appName)
                    try {
                        app.delete()
                    } catch (e: IllegalStateException) {
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Opens a session with the id from second; the false flag is passed through unchanged.
            16 -> {
                (first as CrashController).openSession(second as String, false)
            }

            17 -> {
                val core = first as CrashCore
                val controller = core.controller
                val counters = core.counters
                // Both counters are written as strings before the throwable is handled, so
                // anything recorded while handling it carries the counts as of this moment.
                controller.putInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions",
                    counters.recorded.get().toString()
                )
                controller.putInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions",
                    counters.dropped.get().toString()
                )
                val currentThread = Thread.currentThread()
                val settingsProvider = controller.settingsProvider
                // Without a settings provider the throwable is not handled at all, and only a
                // warning is logged.
                if (settingsProvider == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set", null)
                } else {
                    controller.handleUncaughtException(settingsProvider, currentThread, second as Throwable, true)
                }
            }

            18 -> {
                val core = first as CrashCore
                val lifecycleName = second as String
                val metadataStore = core.controller.metadata

                // Sanitizes with a limit of 1024 first, and the comparison below uses the
                // sanitized value, so two inputs that sanitize alike count as unchanged.
                val sanitized = KeySanitizer.sanitize(1024, lifecycleName)
                val reference = metadataStore.nameRef
                synchronized(reference) {
                    val current = reference.reference
                    // Null equals only null; when the value matches, return leaves run() without
                    // scheduling a write.
                    val unchanged = if (sanitized == null) current == null else sanitized == current
                    if (unchanged) {
                        return
                    }
                    reference.set(sanitized, true)
                }
                // The disk write is submitted after the lock is released, so the lock guards only
                // the compare-and-set of the name.
                metadataStore.workers.diskWrite.submit(com.appsflyer.DiskWriteRunnable(metadataStore, 13))
            }

            19 -> {
                val completion = second as TaskCompletionSource<Any?>
                val pluginState = first as PluginState
                try {
                    // Any exception from clear goes to the completion instead of escaping run().
                    pluginState.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            20 -> {
                val result = first as ChannelResult
                val items = second as ArrayList<*>
                result.success(items)
            }

            21 -> {
                val runner = first as WorkRunner
                val future = second as PendingFuture
                // Cancels the pending future only when the runner's result already holds the
                // cancelled marker; otherwise this branch does nothing.
                if (runner.futureResult.value is CancelledMarker) {
                    future.cancel(true)
                }
            }

            22 -> {
                val metadataStore = first as MetadataStore
                val writer = metadataStore.sessionStore
                val sessionId = metadataStore.sessionId
                val list = second as List<*>
                // Uses the store's session id as it is when this task runs, not when the task was
                // created.
                writer.writeEntries(sessionId, list)
            }

            23 -> {
                val intent = first as Intent
                val countDownLatch = second as CountDownLatch
                // Passes the intent and latch to the background service helper unchanged.
                FlutterFirebaseMessagingBackgroundService.w.f(intent, countDownLatch)
            }

            24 -> {
                val context = first as Context
                val applicationId = second as String

                // If the SDK core is flagged as crashing, the whole install ping is skipped.
                if (CrashShield.isObjectCrashing(SdkCore.instance)) return
                try {
                    val identifiers = AttributionLoader.load(context)

                    val preferencesName = "com.facebook.sdk.attributionTracking"
                    val preferences = context.getSharedPreferences(
                        preferencesName,
                        Context.MODE_PRIVATE
                    )

                    // The key is the application id followed by ping, so each application id keeps
                    // its own last-ping time, and 0 means no ping is stored.
                    val pingKey = applicationId + "ping"
                    val lastPingTime = preferences.getLong(pingKey, 0)

                    val params = try {
                        GraphPayloads.forActivity(
                            ActivityKind.MOBILE_INSTALL_EVENT,
                            identifiers,
                            DeviceIds.anonymousId(context),
                            SdkCore.limitEventAndDataUsage(context),
                            context
                        )
                    } catch (e: JSONException) {
                        // Wraps a JSON failure while building the payload; the catch for Exception
                        // below then ends the branch.
                        throw SdkException("An error occurred while publishing install.", e)
                    }

                    val installReferrer = SdkCompanion.installReferrer()
                    if (installReferrer != null) {
                        params.put("install_referrer", installReferrer)
                    }

                    // For application id 123 the path is 123/activities.
                    val publishUrl = java.lang.String.format("%s/activities", applicationId)

                    val request = SdkCompanion.newPostRequest(null, publishUrl, params, null)

                    // Because && short-circuits, the request is sent only when no ping time is
                    // stored; after a send without error the current time is saved, so later runs
                    // skip both the request and the log.
                    if (lastPingTime == 0L && request.executeAndWait().error == null) {
                        val editor = preferences.edit()
                        editor.putLong(pingKey, System.currentTimeMillis())
                        editor.apply()
                        SdkLogger.log(
                            LogCategory.APP_EVENTS,
                            "w3.p",
                            "MOBILE_APP_INSTALL has been logged"
                        )
                    }
                } catch (e: Exception) {
                    // swallowed
                } catch (e: Throwable) {
                    // Throwables that are not Exceptions, such as Errors, are handed to the crash
                    // shield for the SDK core.
                    CrashShield.handleThrowable(SdkCore.instance, e)
                }
            }

            25 -> {
                val callbacks = first as ArrayList<Pair<*, *>>
                val requests = second as GraphBatch
                // Every graph callback gets its paired result first, before any token refresh is
                // applied.
                for (pair in callbacks) {
                    val listener = pair.first as GraphCallback
                    val response = pair.second as GraphResult
                    listener.onCompleted(response)
                }

                val refreshCallbacks = requests.callbacks as ArrayList<TokenRefreshCallback>
                val iterator = refreshCallbacks.iterator()
                while (iterator.hasNext()) {
                    val current = iterator.next()
                    val expiredAccessToken = current.expiringToken
                    val refreshResult = current.refreshResult
                    val permissionsCallSucceeded = current.permissionsCallSucceeded
                    val permissions = current.permissions
                    val declinedPermissions = current.declinedPermissions
                    val expiredPermissions = current.expiredPermissions
                    val tokenManager = current.manager
                    val refreshedToken = refreshResult.accessToken
                    val expiresAt = refreshResult.expiresAt
                    val dataAccessExpiration = refreshResult.dataAccessExpirationTime
                    val graphDomain = refreshResult.graphDomain

                    try {
                        val sdkCompanion = TokenManager.sdkCompanion
                        // A refresh is applied only when a current token exists and its user id
                        // matches the expiring token's; otherwise the result is dropped.
                        if (sdkCompanion.tokenManager().currentToken != null) {
                            val currentAccessToken = sdkCompanion.tokenManager().currentToken

                            // only refresh when the current token still belongs to the same user
                            if (currentAccessToken?.userId == expiredAccessToken.userId) {
                                // When the permissions call failed, no new token string came back
                                // and there is no absolute expiry, there is nothing to apply;
                                // continue still runs the finally block, so the in-progress flag
                                // is cleared.
                                if (!permissionsCallSucceeded.get() && refreshedToken == null && expiresAt == 0) {
                                    continue
                                }

                                var expires = expiredAccessToken.expires
                                // An absolute expiry in seconds wins; otherwise a relative one is
                                // added to now. Example: expiresIn = 3600 gives now plus one hour.
                                if (refreshResult.expiresAt != 0) {
                                    // expiresAt is in seconds, so expiresAt = 5000 gives a Date
                                    // 5000000 milliseconds after the epoch.
                                    expires = Date(refreshResult.expiresAt * 1000L)
                                } else if (refreshResult.expiresIn != 0) {
                                    val time = Date().time
                                    expires = Date(refreshResult.expiresIn * 1000L + time)
                                }

                                // Each field falls back to the expiring token's value when the
                                // refresh supplied none; the three permission sets take the new
                                // values only if the permissions call succeeded, and the refresh
                                // date is now.
                                val newAccessToken = SessionToken(
                                    refreshedToken ?: expiredAccessToken.token,
                                    expiredAccessToken.applicationId,
                                    expiredAccessToken.userId,
                                    if (permissionsCallSucceeded.get()) permissions else expiredAccessToken.permissions,
                                    if (permissionsCallSucceeded.get()) declinedPermissions else expiredAccessToken.declinedPermissions,
                                    if (!permissionsCallSucceeded.get()) expiredAccessToken.expiredPermissions else expiredPermissions,
                                    expiredAccessToken.source,
                                    expires,
                                    Date(),
                                    if (dataAccessExpiration != null) Date(dataAccessExpiration * 1000L) else expiredAccessToken.dataAccessExpirationTime,
                                    graphDomain ?: expiredAccessToken.graphDomain
                                )

                                // Installs the merged token as the current one; the true flag is
                                // passed unchanged.
                                sdkCompanion.tokenManager().setCurrentToken(newAccessToken, true)
                            }
                        }
                    } finally {
                        // Cleared in finally, so a throwing update or a skipped callback still
                        // lets a later refresh start.
                        tokenManager.refreshInProgress.set(false)
                    }
                }
            }

            26 -> {
                val tokenPair = first as AppTokenPair
                val event = second as LoggedEvent

                // If the queue class is flagged as crashing, the event is not queued at all.
                if (CrashShield.isObjectCrashing(EventQueue::class.java)) return
                try {
                    val collection = EventQueue.collection
                    // Adds the event under the collection's lock; if eventsFor returns null for
                    // this pair, the event is dropped.
                    synchronized(collection) {
                        collection.eventsFor(tokenPair)?.add(event)
                    }

                    // The 101st queued event flushes at once unless flushing is explicit-only;
                    // otherwise one flush is scheduled 15 seconds out if none is pending, so
                    // events in that window share one timer.
                    if (SdkCompanion.flushMode() != FlushMode.EXPLICIT_ONLY && EventQueue.collection.eventCount() > 100) {
                        EventQueue.flush(FlushReason.EVENT_THRESHOLD)
                    } else if (EventQueue.scheduledFlush == null) {
                        EventQueue.scheduledFlush = EventQueue.scheduler.schedule(EventQueue.flushTask, 15L, TimeUnit.SECONDS)
                    }
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(EventQueue::class.java, e)
                }
            }

            27 -> {
                val tokenPair = first as AppTokenPair
                val batch = second as EventBatch

                if (CrashShield.isObjectCrashing(EventQueue::class.java)) return
                try {
                    // Persisting happens on this thread, and any throwable goes to the crash
                    // shield instead of escaping.
                    EventPersistence.persist(tokenPair, batch)
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(EventQueue::class.java, e)
                }
            }

            28 -> {
                val context = first as Context
                val logger = second as EventLogger
                val bundle = Bundle()
                // The two arrays are parallel: the class at each index sets the key at the same
                // index and the bit at that position.
                val classNames = arrayOf(
                    "com.facebook.core.Core", "com.facebook.login.Login", "com.facebook.share.Share",
                    "com.facebook.places.Places", "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks", "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices", "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService"
                )
                val keys = arrayOf(
                    "core_lib_included", "login_lib_included", "share_lib_included",
                    "places_lib_included", "messenger_lib_included", "applinks_lib_included",
                    "marketing_lib_included", "gamingservices_lib_included", "all_lib_included",
                    "billing_client_lib_included", "billing_service_lib_included"
                )
                // one bit per kit class found on the classpath
                var index = 0
                var bitmask = 0
                // Visits indices 0 through 10 and stops once next exceeds 10, covering all 11
                // entries; if only the entries at 0 and 2 load, the bitmask is 1 or 4, giving 5.
                while (true) {
                    val next = index + 1
                    val className = classNames[index]
                    val key = keys[index]
                    try {
                        // Only whether the class loads matters; ClassNotFoundException leaves that
                        // key and bit unset.
                        Class.forName(className)
                        bundle.putInt(key, 1)
                        bitmask = bitmask or (1 shl index)
                    } catch (e: ClassNotFoundException) {
                    }
                    if (next > 10) {
                        val sharedPreferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                        // Logs only when the bitmask differs from the stored one, with 0 as the
                        // default; a run where no class loads therefore stores and logs nothing.
                        if (sharedPreferences.getInt("kitsBitmask", 0) != bitmask) {
                            sharedPreferences.edit().putInt("kitsBitmask", bitmask).apply()
                            logger.logInternal(bundle, "fb_sdk_initialize")
                        }
                        return
                    }
                    index = next
                }
            }

            else -> {
                // Any kind not matched above lands here.
                val runner = first as SerialRunner
                val queuedTask = second as QueuedTask
                // Runs the task, then marks it active and schedules the next, so queued tasks run
                // strictly one after another, even when the task throws.
                try {
                    queuedTask.runnable.run()
                } finally {
                    runner.active = queuedTask
                    runner.scheduleNext.run()
                }
            }
        }
    }
}
