package crashplugin

import appcore.AppInstance

class CrashPluginHost {
    /**
     * A null from the stored or manifest lookup falls back to the app-wide data-collection flag.
     */
    companion object {
        /** The stored preference, else the manifest meta-data, else the app's data-collection setting. */
        fun isCollectionEnabled(host: CrashPluginHost?, app: AppInstance) =
            app.setting("com.google.firebase.crashlytics", "firebase_crashlytics_collection_enabled") ?: app.isDataCollectionEnabled()
    }
}
