package extensions

import channel.MethodCall
import work.BackoffPolicy
import work.Constraints
import work.NetworkType
import work.OutOfQuotaPolicy

class BackoffPolicyTaskConfig(val backoffPolicy: BackoffPolicy, val backoffDelayInMilliseconds: Long)

/** The Dart names are the enum names in lower case; a missing or unknown network type requires none. */
fun MethodCall.constraints() = Constraints(
    NetworkType.entries.firstOrNull { it.name.lowercase() == argument<String>("networkType") } ?: NetworkType.NOT_REQUIRED,
    argument<Boolean>("requiresBatteryNotLow") ?: false,
    argument<Boolean>("requiresCharging") ?: false,
    argument<Boolean>("requiresDeviceIdle") ?: false,
    argument<Boolean>("requiresStorageNotLow") ?: false
)

fun MethodCall.outOfQuotaPolicy() =
    OutOfQuotaPolicy.entries.firstOrNull { it.name.lowercase() == argument<String>("outOfQuotaPolicy") }

/** Null without a backoff type. Both task types (1 one-off, 2 periodic) have the same 10 s minimum delay. */
fun MethodCall.backoffPolicy(taskType: Int): BackoffPolicyTaskConfig? {
    val type = argument<String>("backoffPolicyType") ?: return null
    val policy = BackoffPolicy.entries.firstOrNull { it.name.lowercase() == type } ?: BackoffPolicy.EXPONENTIAL
    val delay = argument<Number>("backoffDelayInMilliseconds")?.toLong() ?: 0L
    return BackoffPolicyTaskConfig(policy, maxOf(delay, 10000L))
}
