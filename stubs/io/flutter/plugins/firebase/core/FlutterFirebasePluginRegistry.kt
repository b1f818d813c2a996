// Stand-in for FlutterFire's registry of Firebase plugins.
package io.flutter.plugins.firebase.core

import appcore.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object FlutterFirebasePluginRegistry {
    /** Each registered plugin's constants for an app, by plugin channel name. */
    @JvmField
    val plugins = HashMap<String, (AppInstance) -> Any?>()

    @JvmStatic
    fun getPluginConstantsForFirebaseApp(app: AppInstance): Task<Map<String, Any?>> =
        TaskCompletionSource<Map<String, Any?>>().apply { setResult(plugins.mapValues { it.value(app) }) }.task
}
