package appcore

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.atomic.AtomicBoolean

/** A named app instance; it registers itself under [name] when made and leaves the registry on [delete]. */
class AppInstance(@JvmField val name: String, @JvmField val context: Context) {
    private val deleted = AtomicBoolean()

    /** Components of this app by class, put here by whoever sets the app up. */
    @JvmField
    val components = HashMap<Class<*>, Any>()

    init {
        synchronized(apps) {
            // Names are unique per process: making a second instance with a live name throws here,
            // and the new instance is not registered.
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            apps[name] = this
        }
    }

    fun ensureActive() = check(!deleted.get()) { "FirebaseApp was deleted" }

    fun delete() {
        // Only the first delete succeeds and a second one throws. The name is freed, so a new
        // instance may take it.
        check(deleted.compareAndSet(false, true)) { "FirebaseApp was deleted" }
        synchronized(apps) { apps.remove(name) }
        components.clear()
    }

    /**
     * With nothing stored or declared under the key, data collection counts as enabled.
     */
    fun isDataCollectionEnabled() =
        setting("com.google.firebase.common.prefs:$name", "firebase_data_collection_default_enabled") ?: true

    /** The Boolean stored under [key] in the [prefsName] preferences, else the manifest meta-data, else null. */
    fun setting(prefsName: String, key: String): Boolean? {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A stored preference takes priority over the manifest value.
        if (prefs.contains(key)) return prefs.getBoolean(key, true)
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        return if (metaData != null && metaData.containsKey(key)) metaData.getBoolean(key) else null
    }

    /**
     * Returns null when nothing is stored for the type; a stored value of another class makes cast
     * throw ClassCastException.
     */
    fun <T> component(type: Class<T>): T? = type.cast(components[type])

    companion object {
        private val apps = HashMap<String, AppInstance>()

        fun byName(name: String) =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")

        // The default instance is the one registered under the name "[DEFAULT]".
        fun defaultInstance() = synchronized(apps) { apps["[DEFAULT]"] }
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
