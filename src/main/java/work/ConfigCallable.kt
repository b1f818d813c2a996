package work

import java.util.concurrent.Callable
import remoteconfig.ConfigInstance
import settings.ConfigDefaults

/** A config job chosen by [kind]; kind 2 replaces the config's defaults. */
class ConfigCallable(private val kind: Int, private val config: ConfigInstance, private val defaults: ConfigDefaults) : Callable<Any?> {
    override fun call(): Any? {
        // Other kinds do nothing. The result is always null.
        when (kind) {
            2 -> config.defaults = defaults
        }
        return null
    }
}
