package crashguard

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/** Disables an object's SDK work after it has thrown, without rethrowing. */
object CrashShield {
    /**
     * Weak keys, so marking an object does not keep it alive. The wrapper makes access
     * thread-safe. Membership goes by equals and hashCode.
     */
    private val crashing = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    fun isObjectCrashing(target: Any) = target in crashing

    /**
     * The object is marked before logging and the throwable is never rethrown.
     */
    fun handleThrowable(target: Any, e: Throwable) {
        crashing.add(target)
        Log.e("CrashShield", "Disabled after a crash: $target", e)
    }
}
