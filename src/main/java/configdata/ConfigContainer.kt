package configdata

import org.json.JSONObject

/** Fetched config: parameter values and per-parameter personalization metadata. */
class ConfigContainer(@JvmField val values: JSONObject, @JvmField val personalization: JSONObject)
