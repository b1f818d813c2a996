package availability

import android.content.Context
import android.content.pm.PackageManager

class ServiceAvailability {
    /** 0 when Play services is installed, enabled and at least [minimumVersion]; else 1 (missing), 2 (out of date) or 3 (disabled). */
    fun statusOf(context: Context, minimumVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return when {
            // Version is checked before the enabled flag, so an old, disabled install reports 2,
            // not 3.
            info.longVersionCode < minimumVersion -> 2
            !info.applicationInfo!!.enabled -> 3
            else -> 0
        }
    }

    companion object {
        /**
         * One shared instance; the class holds no state.
         */
        @JvmField
        val instance = ServiceAvailability()
    }
}

object ServiceVersions {
    const val minimumVersion = 12451000
}
