package remoteconfig

import inject.LazyProvider
import java.util.concurrent.Executor
import settings.ConfigDefaults

/** A parameter value and where it came from: "default" or "remote". */
class ConfigValue(@JvmField val value: String?, @JvmField val source: String)

/** One config namespace: its defaults, activated values and fetch settings. */
class ConfigInstance(@JvmField val executor: Executor) {
    @JvmField
    var defaults: ConfigDefaults? = null

    @JvmField
    var activated: Map<String, String> = emptyMap()

    @JvmField
    var fetchTimeoutSeconds = 60L

    /**
     * 43200 s is 12 hours between fetches.
     */
    @JvmField
    var minimumFetchIntervalSeconds = 43200L

    /**
     * -1 until a fetch has happened.
     */
    @JvmField
    var lastFetchTimeMs = -1L

    @JvmField
    var lastFetchStatus = "noFetchYet"

    fun allValues(): Map<String, ConfigValue> {
        val all = HashMap<String, ConfigValue>()
        // Default entries with a null key are skipped.
        defaults?.values?.forEach { (key, value) -> if (key != null) all[key] = ConfigValue(value, "default") }
        // Activated values are written second, so a remote value replaces the default under the
        // same key.
        activated.forEach { (key, value) -> all[key] = ConfigValue(value, "remote") }
        return all
    }
}

class ConfigComponent(executor: Executor) {
    private val config = ConfigInstance(executor)

    fun defaultConfig() = config
}

/** What personalization logging shares: the analytics connector and the choice logged per arm key. */
class PersonalizationState(@JvmField val connectorProvider: LazyProvider<*>) {
    /**
     * Keyed by arm key. It keeps the last choice logged for each key.
     */
    @JvmField
    val assignments = HashMap<String?, String>()
}

class PersonalizationListener(@JvmField val state: PersonalizationState)
