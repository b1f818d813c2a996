package platform

import android.os.Build

object SystemInfo {
    @JvmField
    val sdkInt = Build.VERSION.SDK_INT
}
