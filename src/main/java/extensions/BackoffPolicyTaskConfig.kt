package extensions

import channel.MethodCall
import work.BackoffPolicy
import work.Constraints
import work.NetworkType
import work.OutOfQuotaPolicy

/**
 * The delay is in milliseconds. backoffPolicy() never builds one below 10000.
 */
class BackoffPolicyTaskConfig(val backoffPolicy: BackoffPolicy, val backoffDelayInMilliseconds: Long)

/** The Dart names are the enum names in lower case; a missing or unknown network type requires none. */
fun MethodCall.constraints() = Constraints(
    lowercaseEnum<NetworkType>("networkType") ?: NetworkType.NOT_REQUIRED,
    argument<Boolean>("requiresBatteryNotLow") ?: false,
    argument<Boolean>("requiresCharging") ?: false,
    argument<Boolean>("requiresDeviceIdle") ?: false,
    argument<Boolean>("requiresStorageNotLow") ?: false
)

/**
 * Null when the argument is absent or names no OutOfQuotaPolicy constant.
 */
fun MethodCall.outOfQuotaPolicy() =
    lowercaseEnum<OutOfQuotaPolicy>("outOfQuotaPolicy")

/** Null without a backoff type. Both task types (1 one-off, 2 periodic) have the same 10 s minimum delay. */
fun MethodCall.backoffPolicy(taskType: Int): BackoffPolicyTaskConfig? {
    /**
     * A present but unknown type name still gives a config and falls back to EXPONENTIAL.
     */
    if (argument<String>("backoffPolicyType") == null) return null
    val policy = lowercaseEnum<BackoffPolicy>("backoffPolicyType") ?: BackoffPolicy.EXPONENTIAL
    val delay = argument<Number>("backoffDelayInMilliseconds")?.toLong() ?: 0L
    /**
     * Short delays are raised to 10 s: no delay gives 10000, 4000 gives 10000, and 30000 stays
     * 30000.
     */
    return BackoffPolicyTaskConfig(policy, maxOf(delay, 10000L))
}

/** The enum constant whose lower-case name the argument under [key] holds, or null. */
private inline fun <reified E : Enum<E>> MethodCall.lowercaseEnum(key: String): E? =
    enumValues<E>().firstOrNull { it.name.lowercase() == argument<String>(key) }
