package workspec

import android.content.ContentValues
import work.BackoffPolicy
import work.Constraints
import work.InputData
import work.OutOfQuotaPolicy
import workutil.SerialTaskExecutor
import java.util.concurrent.Executors

/** One work's description; times are in milliseconds and an interval of 0 means one-time work. */
data class TaskSpec(
    val id: String,
    val workerClassName: String,
    var input: InputData = InputData(emptyMap()),
    var initialDelay: Long = 0,
    var intervalDuration: Long = 0,
    var flexDuration: Long = 0,
    var constraints: Constraints = Constraints(),
    var backoffPolicy: BackoffPolicy = BackoffPolicy.EXPONENTIAL,
    var backoffDelayDuration: Long = 30000,
    var expedited: Boolean = false,
    var outOfQuotaPolicy: OutOfQuotaPolicy? = null
) {
    /** The workspec columns of this spec; state and last_enqueue_time are left to the caller. */
    fun toValues() = ContentValues().apply {
        // Boolean values are stored by SQLite as 1 or 0.
        put("id", id)
        put("worker_class_name", workerClassName)
        // Serializing can throw IllegalStateException for input over 10240 bytes, so toValues
        // itself can fail.
        put("input", InputData.serialize(input))
        put("initial_delay", initialDelay)
        put("interval_duration", intervalDuration)
        put("flex_duration", flexDuration)
        // Enums are stored by ordinal, so reordering an enum's constants changes what stored rows
        // mean.
        put("backoff_policy", backoffPolicy.ordinal)
        put("backoff_delay_duration", backoffDelayDuration)
        put("run_in_foreground", expedited)
        // Null when no out-of-quota policy is set, which is stored as SQL NULL.
        put("out_of_quota_policy", outOfQuotaPolicy?.ordinal)
        put("required_network_type", constraints.networkType.ordinal)
        put("requires_charging", constraints.requiresCharging)
        put("requires_device_idle", constraints.requiresDeviceIdle)
        put("requires_battery_not_low", constraints.requiresBatteryNotLow)
        put("requires_storage_not_low", constraints.requiresStorageNotLow)
    }

    companion object {
        const val TAG = "WM-WorkSpec"
    }
}

/** Runs the work core's database tasks one at a time on its own thread. */
class WorkTaskExecutor {
    /**
     * One thread, so tasks run one at a time in submission order.
     */
    val serialExecutor = SerialTaskExecutor(Executors.newSingleThreadExecutor())

    fun executeOnTaskThread(runnable: Runnable) = serialExecutor.execute(runnable)
}
