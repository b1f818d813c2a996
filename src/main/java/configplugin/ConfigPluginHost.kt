/*
 * Converts Remote Config settings and parameter values into plain maps for the plugin channel.
 */
package configplugin

import remoteconfig.ConfigInstance
import remoteconfig.ConfigValue

object ConfigPluginHost {
    fun describe(config: ConfigInstance): Map<String, Any?> = mapOf(
        "fetchTimeout" to config.fetchTimeoutSeconds,
        "minimumFetchInterval" to config.minimumFetchIntervalSeconds,
        "lastFetchTime" to config.lastFetchTimeMs,
        "lastFetchStatus" to config.lastFetchStatus,
    )

    /**
     * Each parameter's value is sent as bytes together with its source; a null value stays null.
     */
    fun encodeParameters(values: Map<String, ConfigValue>): Map<String, Any?> =
        values.mapValues { mapOf("value" to it.value.value?.toByteArray(), "source" to it.value.source) }
}
