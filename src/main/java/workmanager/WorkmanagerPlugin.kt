/*
 * Serves as one class with several roles, each picked by the integer `type` chosen at
 * construction. It handles background-work calls arriving over a method channel. It also acts as a
 * resource loader, opener and factory, runs an emoji metadata loader, builds a transport
 * component, and checks for packages, binaries and instant-app callers. A channel call goes
 * through `onMethodCall` in this order: the method name is matched to a `PluginMethod`, the
 * arguments become a typed call object, and that object is dispatched by kind. Registration first
 * checks that a callback handle was stored in shared preferences, then builds a one-time or
 * periodic request for `BackgroundWorker` and hands it to `WorkManagerCore`. Every role reads the
 * same `context` field; methods that unwrap it with `!!` throw `NullPointerException` when the
 * instance was made without one.
 */
package workmanager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Binder
import android.os.Process
import android.view.Surface
import android.view.WindowManager

import app.dispatch.DispatchRunnable

import backend.RegistryFactory

import callbacks.LoaderCallback

import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult

import collections.MapUtil

import com.google.firebase.messaging.WorkInitializer

import common.CommonBase

import creation.CreationContextFactory

import dev.fluttercommunity.workmanager.BackgroundWorker

import emoji.MetadataRepoLoader

import extensions.backoffPolicy
import extensions.constraints
import extensions.outOfQuotaPolicy

import instantapps.InstantAppCheck

import modelloader.ContextResourceLoader
import modelloader.ContextUriLoader
import modelloader.LoaderFactory
import modelloader.ModelLoader
import modelloader.MultiLoaderFactory
import modelloader.ResourceOpener

import operation.OperationTracker

import provider.CachingProvider
import provider.InstanceFactory

import request.RequestBuilder

import rootcheck.RootPaths

import scheduling.SchedulerConfigFactory
import scheduling.SchedulingFactory
import scheduling.WorkSchedulerFactory

import schema.SchemaManagerFactory

import store.StoreFactory

import tasks.EnqueueNewTask

import text.TextUtil

import threading.NamedThreadFactory

import timing.TimeModule

import transport.ExecutorFactory
import transport.TransportComponent

import updates.UpdateWorkTask

import uploader.UploaderFactory

import work.ExistingPeriodicWorkPolicy
import work.ExistingWorkPolicy
import work.InputData
import work.OneTimeRequest
import work.OneTimeRequestBuilder
import work.PeriodicRequest
import work.PeriodicRequestBuilder
import work.WorkLogger

import workimpl.UniqueWorkContinuation
import workimpl.WorkManagerCore

import workspec.TaskSpec

import workutil.CancelAllRunnable
import workutil.CancelByNameRunnable
import workutil.CancelByTagRunnable
import workutil.CancelWorkRunnable

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Implements the channel handler, loader factory, resource opener and metadata loader interfaces
 * at once; `getDataClass`, `open`, `close` and `build` choose their behaviour from `type`.
 */
class WorkmanagerPlugin : MethodCallHandler, LoaderFactory, ResourceOpener, MetadataRepoLoader {

    // Selects which behaviour the shared methods use.
    @JvmField
    val type: Int

    /**
     * Null only after the no-argument constructor, or when the three-argument constructor is
     * passed null; the methods that unwrap it with `!!` then throw `NullPointerException`.
     */
    @JvmField
    var context: Context? = null

    /**
     * Leaves `context` null, so this instance suits only code paths that never touch `context`.
     */
    constructor() {
        type = 13
    }

    // The flag is not used.
    constructor(context: Context?, type: Int, flag: Boolean) {
        // Stores the context exactly as given, without taking its application context.
        this.type = type
        this.context = context
    }

    /**
     * For types 6 and 10, only the application context is kept, so the instance never holds a
     * shorter-lived context such as an Activity; every other type keeps the given context.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            6 -> this.context = context.applicationContext
            10 -> this.context = context.applicationContext
            else -> this.context = context
        }
    }

    /**
     * Must agree with `open` and `close`: type 2 works with `AssetFileDescriptor` and every other
     * type with `InputStream`.
     */
    override fun getDataClass(): Class<*> {
        return when (type) {
            2 -> AssetFileDescriptor::class.java
            else -> InputStream::class.java
        }
    }

    /**
     * Starts the load on a background thread and returns at once; the callback is passed on to the
     * `DispatchRunnable`, together with the executor.
     */
    override fun load(callback: LoaderCallback) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer", 1)
        // The pool has no core threads and at most one thread, so queued work runs one task at a
        // time; the unbounded `LinkedBlockingDeque` never rejects a task.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory)
        // Lets the single thread end after 15 seconds without work, so no thread stays alive once
        // loading is done.
        executor.allowCoreThreadTimeOut(true)
        executor.execute(DispatchRunnable(this, callback, executor, 19))
    }

    /**
     * Wires the transport graph by hand: the context and clocks feed the registry and store, the
     * store feeds the scheduler, and the scheduler, uploader and initializer feed
     * `transportRuntime`.
     */
    fun buildTransportComponent(): TransportComponent {
        val context = this.context
        // Fails fast with `IllegalStateException`, whose message is built from the canonical name
        // of `Context`, rather than building a graph with no context.
        if (context == null) {
            val message = Context::class.java.canonicalName + " must be set"
            throw IllegalStateException(message)
        }
        val component = TransportComponent()
        // Wraps each factory in `CachingProvider.of`, and passes that wrapper on, not the bare
        // factory, to later factories.
        component.executor = CachingProvider.of(ExecutorFactory.instance)
        val contextFactory = InstanceFactory(context, 0)
        component.applicationContext = contextFactory
        val eventClock = TimeModule.eventClock
        val uptimeClock = TimeModule.uptimeClock
        val creationContextFactory = CreationContextFactory()
        creationContextFactory.applicationContext = contextFactory
        creationContextFactory.wallClock = eventClock
        creationContextFactory.monotonicClock = uptimeClock
        // The registry gets the same `contextFactory` as the component, plus a creation-context
        // factory that carries both the event clock and the uptime clock.
        component.backendRegistry = CachingProvider.of(RegistryFactory(contextFactory, creationContextFactory, 14, false))
        // Reads back the field set above, so that assignment must come first. The same holds for
        // schemaManager, executor and backendRegistry below.
        val storeContext = component.applicationContext
        component.schemaManager = SchemaManagerFactory(storeContext)
        val storeProvider = CachingProvider.of(StoreFactory(storeContext, 0))
        val schemaManager = component.schemaManager
        // This one `eventStore` provider is later passed as event store, guard and metrics store
        // to the uploader, and as event store and guard to the initializer, so all of them share
        // it.
        val eventStore = CachingProvider.of(SchedulingFactory(schemaManager, storeProvider))
        component.eventStore = eventStore
        val schedulerConfig = SchedulerConfigFactory()
        val schedulerContext = component.applicationContext
        val workScheduler = WorkSchedulerFactory(schedulerContext, eventStore, schedulerConfig)
        val executor = component.executor
        val backendRegistry = component.backendRegistry
        // Passes `eventStore` twice, once for each of two parameters of `SchedulingFactory`.
        val defaultScheduler = SchedulingFactory(executor, backendRegistry, workScheduler, eventStore, eventStore, 0)
        val clock = TimeModule.eventClock
        val monotonicClock = TimeModule.uptimeClock
        val uploader = UploaderFactory()
        uploader.context = schedulerContext
        uploader.backendRegistry = backendRegistry
        uploader.eventStore = eventStore
        uploader.workScheduler = workScheduler
        uploader.executor = executor
        uploader.guard = eventStore
        uploader.clock = clock
        uploader.uptimeClock = monotonicClock
        uploader.metricsStore = eventStore
        // The initializer uses the same executor, store and scheduler as the uploader, so both
        // work on the same persisted events.
        val workInitializer = WorkInitializer()
        workInitializer.executor = executor
        workInitializer.eventStore = eventStore
        workInitializer.workScheduler = workScheduler
        workInitializer.guard = eventStore
        // `transportRuntime` is set last because it depends on the default scheduler, the uploader
        // and the initializer built just above.
        component.transportRuntime = CachingProvider.of(SchedulingFactory(defaultScheduler, uploader, workInitializer))
        return component
    }

    /**
     * Type 2 returns an `AssetFileDescriptor` from `openRawResourceFd`, and any other type returns
     * a stream; `theme` is not used.
     */
    override fun open(resources: Resources, resId: Int, theme: Resources.Theme?): Any {
        return when (type) {
            2 -> resources.openRawResourceFd(resId)
            else -> resources.openRawResource(resId)
        }
    }

    /**
     * Casts `data` by the same rule as `open`, so a value opened under another `type` throws
     * `ClassCastException` here instead of closing.
     */
    @Throws(IOException::class)
    override fun close(data: Any) {
        when (type) {
            2 -> (data as AssetFileDescriptor).close()
            else -> (data as InputStream).close()
        }
    }

    /**
     * Takes `flags` first and `packageName` second, the reverse of the `PackageManager` order it
     * forwards to; a package that is not installed throws `NameNotFoundException`.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationInfo(flags: Int, packageName: String): ApplicationInfo {
        return context!!.packageManager.getApplicationInfo(packageName, flags)
    }

    // Combines the display rotation and the configured orientation into a code from 1 to 5.
    fun getScreenOrientation(): Int {
        // Reads the rotation of the default display through `WindowManager` and the orientation
        // from the current resource configuration; with no context the `!!` throws.
        val context = this.context!!
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val orientation = context.resources.configuration.orientation
        // Portrait gives 1 at rotation 0 or 90 degrees and 2 otherwise. Landscape gives 3 at
        // rotation 0 or 90 degrees and 4 otherwise. Any other orientation gives 5.
        var result = 2
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            result = if (orientation != Configuration.ORIENTATION_LANDSCAPE) 5 else if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) 4 else 3
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            result = 1
        }
        return result
    }

    /**
     * Like `getApplicationInfo`, it takes flags before the package name and lets
     * `NameNotFoundException` propagate.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo {
        return context!!.packageManager.getPackageInfo(packageName, flags)
    }

    /**
     * Checks every package in the list, with no early exit, so each installed one is logged; an
     * empty list returns false.
     */
    fun isAnyPackageFromListInstalled(packages: ArrayList<String>): Boolean {
        val packageManager = context!!.packageManager
        var result = false
        for (packageName in packages) {
            try {
                // Only whether the call succeeds matters; the returned `PackageInfo` is discarded.
                packageManager.getPackageInfo(packageName, 0)
                CommonBase.logAlert("$packageName ROOT management app detected!")
                result = true
            } catch (e: PackageManager.NameNotFoundException) {
                // The package is not installed.
            }
        }
        return result
    }

    /**
     * When the caller runs under this process's own uid, `InstantAppCheck` decides. Otherwise the
     * caller's uid is resolved to a name and asked of `PackageManager`.
     */
    fun isCallerInstantApp(): Boolean {
        val callingUid = Binder.getCallingUid()
        val myUid = Process.myUid()
        val context = this.context!!
        if (callingUid == myUid) {
            return InstantAppCheck.isInstantApp(context)
        }
        val nameForUid = context.packageManager.getNameForUid(Binder.getCallingUid())
        // A uid with no known name counts as not an instant app.
        if (nameForUid != null) {
            return context.packageManager.isInstantApp(nameForUid)
        }
        return false
    }

    /**
     * Runs in two stages: the first turns the raw call into a typed call object, and the second
     * acts on it and answers `result` exactly once on every branch that returns normally.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Methods without a name are skipped; a call matching none of them is UNKNOWN.
        val validMethodCall = PluginMethod.values()
            .filter { !it.methodName.isNullOrEmpty() }
            .firstOrNull { it.methodName == call.method } ?: PluginMethod.UNKNOWN
        // The `when` is exhaustive over `PluginMethod`, so a new constant will not compile until
        // it maps to a call object.
        val handledMethod =  when(validMethodCall) {
            PluginMethod.INITIALIZE_PLUGIN -> {
                // Reads the handle as `Number` so that both an Int and a Long from the channel
                // become a Long. For example, 42 arrives as an Int and becomes 42L.
                val callbackHandle = call.argument<Number?>("callbackHandle")?.toLong()
                val isInDebugMode = call.argument<Boolean?>("isInDebugMode")
                // If either argument is missing, the reply is an invalid-parameters error rather
                // than an exception.
                if (callbackHandle != null && isInDebugMode != null) {

                    InitializeCall(callbackHandle, isInDebugMode)
                } else {
                    InvalidParametersCall()
                }
            }
            PluginMethod.REGISTER_ONE_OFF_TASK -> {
                // Unlike the initialize case, a missing required argument here makes `!!` throw
                // `NullPointerException` out of `onMethodCall`.
                val isInDebugMode = call.argument<Boolean>("isInDebugMode")!!
                val uniqueName = call.argument<String>("uniqueName")!!
                val task = call.argument<String>("taskName")!!
                val tag = call.argument<String?>("tag")
                // The policy name is upper-cased before `valueOf`. "replace" becomes `REPLACE`,
                // while an unknown name or a missing argument (the `!!` throws) is caught and
                // falls back to `KEEP`.
                val existingWorkPolicy = try {
                    ExistingWorkPolicy.valueOf(call.argument<String>("existingWorkPolicy")!!.uppercase())
                } catch (e : Exception) {
                    ExistingWorkPolicy.KEEP
                }
                // A missing delay means no delay: null gives 0L.
                val initialDelaySeconds = call.argument<Int?>("initialDelaySeconds")?.toLong() ?: 0L
                val constraintConfig = call.constraints()
                val outOfQuotaPolicy = call.outOfQuotaPolicy()
                // The constraint, out-of-quota and backoff settings are read through extension
                // functions on the call; the argument 1 here, like 2 in the periodic case, is
                // passed as it stands.
                val backoffPolicyConfig = call.backoffPolicy(1)
                val payload = call.argument<String?>("inputData")

                RegisterOneOffTaskCall(
                    isInDebugMode = isInDebugMode,
                    uniqueName = uniqueName,
                    dartTask = task,
                    tag = tag,
                    policy = existingWorkPolicy,
                    initialDelaySeconds = initialDelaySeconds,
                    constraintConfig = constraintConfig,
                    outOfQuotaPolicy = outOfQuotaPolicy,
                    backoffPolicyConfig = backoffPolicyConfig,
                    payload = payload
                )
            }
            PluginMethod.REGISTER_PERIODIC_TASK -> {
                val isInDebugMode = call.argument<Boolean>("isInDebugMode")!!
                val uniqueName = call.argument<String>("uniqueName")!!
                val task = call.argument<String>("taskName")!!
                // With no frequency given, 900 seconds is used, which converts to exactly the
                // 900000 ms minimum applied below.
                val frequencyInSeconds =
                    call.argument<Int?>("frequency")?.toLong() ?: 900L
                val tag = call.argument<String?>("tag")
                val existingWorkPolicy = try {
                    // Same fallback as the one-off case: an unknown or missing name becomes
                    // `ExistingPeriodicWorkPolicy.KEEP`.
                    ExistingPeriodicWorkPolicy.valueOf(call.argument<String>("existingWorkPolicy")!!.uppercase())
                } catch (e : Exception) {
                    ExistingPeriodicWorkPolicy.KEEP
                }
                val initialDelaySeconds = call.argument<Int?>("initialDelaySeconds")?.toLong() ?: 0L
                val constraintConfig = call.constraints()
                val backoffPolicyConfig = call.backoffPolicy(2)
                val outOfQuotaPolicy = call.outOfQuotaPolicy()
                val payload = call.argument<String?>("inputData")

                RegisterPeriodicTaskCall(
                    isInDebugMode = isInDebugMode,
                    uniqueName = uniqueName,
                    dartTask = task,
                    tag = tag,
                    policy = existingWorkPolicy,
                    frequencyInSeconds = frequencyInSeconds,
                    initialDelaySeconds = initialDelaySeconds,
                    constraintConfig = constraintConfig,
                    outOfQuotaPolicy = outOfQuotaPolicy,
                    backoffPolicyConfig = backoffPolicyConfig,
                    payload = payload
                )
            }
            // Left to the second stage, which replies not-implemented.
            PluginMethod.UNKNOWN -> UnknownCall
            PluginMethod.CANCEL_TASK_BY_UNIQUE_NAME -> {
                val uniqueName = call.argument<String>("uniqueName")!!
                CancelByUniqueNameCall(uniqueName = uniqueName)
            }
            PluginMethod.CANCEL_TASK_BY_TAG -> {
                val tag = call.argument<String>("tag")!!
                CancelByTagCall(tag = tag)
            }
            PluginMethod.CANCEL_ALL -> CancelAllCall
        }

        // Read once here; every branch below except `InvalidParametersCall` and `UnknownCall`
        // needs a non-null context.
        val context = this.context
        when (handledMethod) {
            is InitializeCall -> {
                // The preference file name and key must stay identical to those checked on
                // registration, or registration is always refused. apply writes in the background,
                // but the in-memory value is visible at once.
                context!!.getSharedPreferences(
                    "flutter_workmanager_plugin",
                    Context.MODE_PRIVATE
                ).edit().putLong(
                    "be.tramckrijte.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY",
                    handledMethod.callbackHandle
                ).apply()
                result.success(true)
            }
            is RegisterTaskCall -> {
                // Only the presence of the key is checked, not its value, so any handle stored by
                // an earlier initialize call lets registration go ahead.
                val alreadySavedCallbackHandle = context!!.getSharedPreferences("flutter_workmanager_plugin", Context.MODE_PRIVATE)
                        .contains("be.tramckrijte.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY")
                // Without a stored handle, the call returns an error with code null and nothing is
                // enqueued.
                if (!alreadySavedCallbackHandle) {
                    result.error(
                        null,
                        "1",
                        "You have not properly initialized the Flutter WorkManager Package. " +
                                "You should ensure you have called the 'initialize' function first! " +
                                "Example: \n\n" +
                                "`Workmanager().initialize(\n" +
                                "  callbackDispatcher,\n" +
                                " )`\n\n" +
                                "The `callbackDispatcher` is a top level function. See example in repository."
                    )
                } else {
                    when (handledMethod) {
                        is RegisterOneOffTaskCall -> {
                            val uniqueName = handledMethod.uniqueName
                            val task = handledMethod.dartTask
                            val existingWorkPolicy = handledMethod.policy
                            val initialDelaySeconds = handledMethod.initialDelaySeconds
                            val constraintConfig = handledMethod.constraintConfig
                            val backoffPolicyConfig = handledMethod.backoffPolicyConfig
                            val tag = handledMethod.tag

                            // Every one-off request runs `BackgroundWorker`; which Dart task runs
                            // is carried only in the input data built next.
                            val oneOffTaskRequestBuilder: RequestBuilder = OneTimeRequestBuilder(BackgroundWorker::class.java)

                            // The input map always holds the task name and the debug flag, and
                            // holds the payload only when one was sent.
                            val data = MapUtil.mapWithEntry("be.tramckrijte.workmanager.DART_TASK", task)
                            data.put("be.tramckrijte.workmanager.IS_IN_DEBUG_MODE_KEY", handledMethod.isInDebugMode)
                            handledMethod.payload?.let{
                                data.put("be.tramckrijte.workmanager.INPUT_DATA", it)
                            }
                            val inputData = InputData(data)
                            // Serializes the input data before attaching it; the returned value is
                            // not used.
                            InputData.serialize(inputData)
                            oneOffTaskRequestBuilder.spec.input = inputData

                            // The delay is given in seconds, matching the value read from the call.
                            val configuredBuilder = oneOffTaskRequestBuilder.setInitialDelay(
                                initialDelaySeconds,
                                TimeUnit.SECONDS
                            ).setConstraints(constraintConfig)

                            // Backoff, tag and out-of-quota settings are each applied only when
                            // present, so a request without them keeps the builder's defaults.
                            backoffPolicyConfig?.let {
                                configuredBuilder.setBackoffCriteria(
                                    it.backoffPolicy,
                                    it.backoffDelayInMilliseconds,
                                    TimeUnit.MILLISECONDS
                                )
                            }
                            tag?.let {
                                configuredBuilder.addTag(it)
                            }
                            // Any out-of-quota policy also marks the spec expedited; without one,
                            // the request is not marked expedited here.
                            handledMethod.outOfQuotaPolicy?.let {
                                val spec = configuredBuilder.spec
                                spec.expedited = true
                                spec.outOfQuotaPolicy = it
                            }

                            // The cast holds because the builder was created as a
                            // `OneTimeRequestBuilder`.
                            val request = configuredBuilder.build() as OneTimeRequest
                            // The request is enqueued under its unique name, so
                            // `existingWorkPolicy` decides what happens when work with that name
                            // already exists.
                            val workManager = WorkManagerCore.getInstance(context)
                            UniqueWorkContinuation(
                                workManager,
                                uniqueName,
                                existingWorkPolicy,
                                Collections.singletonList(request)
                            ).enqueue()
                        }
                        is RegisterPeriodicTaskCall -> {
                            val uniqueName = handledMethod.uniqueName
                            val task = handledMethod.dartTask
                            val existingWorkPolicy = handledMethod.policy
                            val frequencyInSeconds = handledMethod.frequencyInSeconds
                            val initialDelaySeconds = handledMethod.initialDelaySeconds
                            val constraintConfig = handledMethod.constraintConfig
                            val backoffPolicyConfig = handledMethod.backoffPolicyConfig
                            val tag = handledMethod.tag

                            // As in the one-off case, the worker class is fixed and the task name
                            // travels in the input data.
                            val periodicTaskRequestBuilder: RequestBuilder = PeriodicRequestBuilder(BackgroundWorker::class.java)

                            // The frequency serves as both interval and flex time,
                            // each raised to its minimum (900000 and 300000 ms).
                            val spec = periodicTaskRequestBuilder.spec
                            // Example: 600 seconds gives 600000 ms, which is below 900000, so both
                            // interval and flex become 900000; 3600 seconds leaves both at
                            // 3600000.
                            var flexMillis = TimeUnit.SECONDS.toMillis(frequencyInSeconds)
                            val logTag = TaskSpec.TAG
                            if (flexMillis < 900000L) {
                                WorkLogger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000")
                            }
                            // `intervalMillis` is computed from the flex value before that value
                            // is raised, so both start out as the same clamped number.
                            val intervalMillis = if (flexMillis < 900000L) 900000L else flexMillis
                            if (flexMillis < 900000L) {
                                flexMillis = 900000L
                            }
                            if (intervalMillis < 900000L) {
                                WorkLogger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000")
                            }
                            // The interval always ends up at least 900000 ms, and the flex bounds
                            // below are taken from this stored value.
                            spec.intervalDuration = if (intervalMillis < 900000L) 900000L else intervalMillis
                            if (flexMillis < 300000L) {
                                WorkLogger.get().warning(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000")
                            }
                            if (flexMillis > spec.intervalDuration) {
                                WorkLogger.get().warning(logTag, "Flex duration greater than interval duration; Changed to " + intervalMillis)
                            }
                            // `coerceIn` keeps the flex between 300000 ms and the interval; since
                            // both were derived from the same frequency, flex here equals the
                            // interval.
                            spec.flexDuration = flexMillis.coerceIn(300000L, spec.intervalDuration)

                            // Builds the same input map as for one-off work, under the same keys,
                            // so the worker reads both kinds the same way.
                            val data = MapUtil.mapWithEntry("be.tramckrijte.workmanager.DART_TASK", task)
                            data.put("be.tramckrijte.workmanager.IS_IN_DEBUG_MODE_KEY", handledMethod.isInDebugMode)
                            
                            handledMethod.payload?.let{
                                data.put("be.tramckrijte.workmanager.INPUT_DATA", it)
                            }
                            
                            val inputData = InputData(data)
                            InputData.serialize(inputData)
                            periodicTaskRequestBuilder.spec.input = inputData

                            val configuredBuilder = periodicTaskRequestBuilder.setInitialDelay(
                                initialDelaySeconds,
                                TimeUnit.SECONDS
                            ).setConstraints(constraintConfig)

                            backoffPolicyConfig?.let {
                                configuredBuilder.setBackoffCriteria(
                                    it.backoffPolicy,
                                    it.backoffDelayInMilliseconds,
                                    TimeUnit.MILLISECONDS
                                )
                            }
                            tag?.let {
                                configuredBuilder.addTag(it)
                            }
                            handledMethod.outOfQuotaPolicy?.let {
                                val expeditedSpec = configuredBuilder.spec
                                expeditedSpec.expedited = true
                                expeditedSpec.outOfQuotaPolicy = it
                            }

                            // The cast holds because the builder was created as a
                            // `PeriodicRequestBuilder`.
                            val workerInstructions = configuredBuilder.build() as PeriodicRequest
                            WorkManagerCore.getInstance(context).run {
                                // `UPDATE` takes its own path: an `UpdateWorkTask` on the
                                // manager's serial executor, given a tracker and an
                                // `EnqueueNewTask` for the same request and name.
                                if (existingWorkPolicy == ExistingPeriodicWorkPolicy.UPDATE) {
                                    val updateOperation = OperationTracker(11)
                                    val enqueueNew = EnqueueNewTask(workerInstructions, this, uniqueName, updateOperation, 1)
                                    taskExecutor.serialExecutor.execute(
                                        UpdateWorkTask(
                                            this,
                                            uniqueName,
                                            updateOperation,
                                            enqueueNew,
                                            workerInstructions,
                                            4
                                        )
                                    )
                                } else {
                                    // The remaining policies are mapped onto one-time work
                                    // policies: `KEEP` stays `KEEP`, and any other non-`UPDATE`
                                    // policy becomes `REPLACE`.
                                    val asIfForceUpdate = when (existingWorkPolicy) {
                                        ExistingPeriodicWorkPolicy.KEEP -> ExistingWorkPolicy.KEEP
                                        else -> ExistingWorkPolicy.REPLACE
                                    }

                                    UniqueWorkContinuation(
                                        this,
                                        uniqueName,
                                        asIfForceUpdate,
                                        Collections.singletonList(workerInstructions)
                                    ).enqueue()
                                }
                            }
                        }
                    }

                    // Success is sent as soon as the request is handed over; the results of
                    // `enqueue` and of the serial task are not inspected.
                    result.success(true)
                }
            }
            is CancelTaskCall -> {
                when (handledMethod) {
                    is CancelByUniqueNameCall -> {
                        val uniqueWorkName = handledMethod.uniqueName
                        val workManager = WorkManagerCore.getInstance(context)
                        // Each cancel is wrapped in a runnable and run on the manager's task
                        // thread, so this method does not block on it.
                        val cancelRunnable: CancelWorkRunnable = CancelByNameRunnable(workManager, uniqueWorkName, true)
                        workManager.taskExecutor.executeOnTaskThread(cancelRunnable)
                    }
                    is CancelByTagCall -> {
                        val tag = handledMethod.tag
                        val workManager = WorkManagerCore.getInstance(context)
                        // The trailing 1, like the true passed in the unique-name case, is
                        // forwarded as it stands.
                        val cancelRunnable: CancelWorkRunnable = CancelByTagRunnable(workManager, tag, 1)
                        workManager.taskExecutor.executeOnTaskThread(cancelRunnable)
                    }
                    CancelAllCall -> {
                        val workManager = WorkManagerCore.getInstance(context)
                        val cancelRunnable: CancelWorkRunnable = CancelAllRunnable(workManager)
                        workManager.taskExecutor.executeOnTaskThread(cancelRunnable)
                    }
                }
                // Reported right after scheduling the cancel, so work can still be present when
                // the reply arrives.
                result.success(true)
            }
            is InvalidParametersCall -> {
                // Only initialize yields this call, when its handle or debug flag is missing; the
                // message is sent as the second argument with null code and details.
                result.error(
                    null,
                    "Invalid parameters passed",
                    null
                )
            }
            is UnknownCall -> {
                // Lets the channel caller tell an unknown method apart from one that failed.
                result.notImplemented()
            }
        }
    }

    /**
     * Types 2 and 3 build a resource loader that opens resources through this instance, type 4
     * chains to the stream loader from `multiFactory`, and every other type builds a URI loader.
     */
    override fun build(multiFactory: MultiLoaderFactory): ModelLoader {
        when (type) {
            2 -> {
                val context = this.context
                return ContextResourceLoader(context, this)
            }
            3 -> {
                val context = this.context
                return ContextResourceLoader(context, this)
            }
            4 -> {
                // `javaObjectType` gives the boxed `Integer` class, which matches the resource-id
                // keys the chained loader is registered for.
                val inputStreamLoader = multiFactory.build(Int::class.javaObjectType, InputStream::class.java)
                val context = this.context
                return ContextResourceLoader(context, inputStreamLoader)
            }
            else -> {
                val context = this.context
                // The 1 is forwarded to `ContextUriLoader` as it stands.
                return ContextUriLoader(context, 1)
            }
        }
    }

    companion object {
        /**
         * Static so it can be called without an instance or context; it checks the file name in
         * every directory from `RootPaths.all()`.
         */
        @JvmStatic
        fun checkForBinary(filename: String): Boolean {
            val paths = RootPaths.all()
            var result = false
            for (path in paths) {
                val completePath = TextUtil.join(path, filename)
                // Logs every directory where the file exists instead of stopping at the first
                // match, and returns true if any matched; an empty path list returns false.
                if (File(path, filename).exists()) {
                    CommonBase.logMessage("$completePath binary detected!")
                    result = true
                }
            }
            return result
        }
    }
}
