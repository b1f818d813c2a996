package coreplugin

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ConcurrentHashMap

/**
 * getIdentifier returns 0 for a missing resource, so an absent option maps to null instead of
 * failing in getString.
 */
object CorePluginHost {
    /** Initialization tasks in progress, by app name. */
    @JvmField
    val pendingTasks = ConcurrentHashMap<String, TaskCompletionSource<*>>()

    /** The app options from the string resources the services plugin generates; a missing one is null. */
    fun optionsFrom(context: Context) = mapOf(
        "apiKey" to "google_api_key",
        "appId" to "google_app_id",
        "messagingSenderId" to "gcm_defaultSenderId",
        "projectId" to "project_id",
        "databaseURL" to "firebase_database_url",
        "storageBucket" to "google_storage_bucket",
    ).mapValues { (_, resource) ->
        context.resources.getIdentifier(resource, "string", context.packageName).takeIf { it != 0 }?.let(context::getString)
    }
}

/**
 * A mutable holder; any field left unset stays null.
 */
class InitializeAppResponse {
    var name: String? = null
    var options: Map<String, String?>? = null
    var dataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<String, Any?>? = null
}
