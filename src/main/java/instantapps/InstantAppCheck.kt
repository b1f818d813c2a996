/*
 * Reports an instant app; below API 26 the answer is always false.
 */
package instantapps

import android.content.Context
import android.os.Build

object InstantAppCheck {
    fun isInstantApp(context: Context) = Build.VERSION.SDK_INT >= 26 && context.packageManager.isInstantApp
}
