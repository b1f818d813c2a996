/*
 * Holds the plugin's method calls in two forms: PluginMethod pairs each constant with the method
 * name the Dart side sends, and the sealed WorkManagerCall tree carries one decoded call with its
 * typed arguments, so a when over it must cover every kind.
 */
package workmanager

import extensions.BackoffPolicyTaskConfig
import work.Constraints
import work.ExistingPeriodicWorkPolicy
import work.ExistingWorkPolicy
import work.OutOfQuotaPolicy

/** The methods the Dart side sends. */
enum class PluginMethod(val methodName: String?) {
    INITIALIZE_PLUGIN("initialize"),
    REGISTER_ONE_OFF_TASK("registerOneOffTask"),
    REGISTER_PERIODIC_TASK("registerPeriodicTask"),
    CANCEL_TASK_BY_UNIQUE_NAME("cancelTaskByUniqueName"),
    CANCEL_TASK_BY_TAG("cancelTaskByTag"),
    CANCEL_ALL("cancelAllTasks"),
    /**
     * UNKNOWN's methodName is null, so it can never equal a sent name.
     */
    UNKNOWN(null)
}

/** A decoded method call. */
sealed class WorkManagerCall

data class InitializeCall(val callbackHandle: Long, val isInDebugMode: Boolean) : WorkManagerCall()

/**
 * A plain class, so two instances are never equal; UnknownCall and CancelAllCall are objects
 * because they carry nothing.
 */
class InvalidParametersCall : WorkManagerCall()

object UnknownCall : WorkManagerCall()

sealed class RegisterTaskCall : WorkManagerCall()

data class RegisterOneOffTaskCall(
    val isInDebugMode: Boolean,
    val uniqueName: String,
    val dartTask: String,
    val tag: String?,
    val policy: ExistingWorkPolicy,
    val initialDelaySeconds: Long,
    val constraintConfig: Constraints,
    val outOfQuotaPolicy: OutOfQuotaPolicy?,
    val backoffPolicyConfig: BackoffPolicyTaskConfig?,
    val payload: String?
) : RegisterTaskCall()

/**
 * Unlike the one-off call, takes ExistingPeriodicWorkPolicy and adds frequencyInSeconds.
 */
data class RegisterPeriodicTaskCall(
    val isInDebugMode: Boolean,
    val uniqueName: String,
    val dartTask: String,
    val tag: String?,
    val policy: ExistingPeriodicWorkPolicy,
    val frequencyInSeconds: Long,
    val initialDelaySeconds: Long,
    val constraintConfig: Constraints,
    val outOfQuotaPolicy: OutOfQuotaPolicy?,
    val backoffPolicyConfig: BackoffPolicyTaskConfig?,
    val payload: String?
) : RegisterTaskCall()

sealed class CancelTaskCall : WorkManagerCall()

data class CancelByUniqueNameCall(val uniqueName: String) : CancelTaskCall()

data class CancelByTagCall(val tag: String) : CancelTaskCall()

object CancelAllCall : CancelTaskCall()
