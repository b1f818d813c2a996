package callbacks

import adapters.CallbackAdapter
import channels.ReplyTarget
import org.json.JSONObject

/** Reads "handled" from the framework's JSON answer; a missing or unreadable answer counts as false. */
class ReplyWrapper(@JvmField val adapter: CallbackAdapter) : ReplyTarget {
    override fun reply(result: Any?) {
        // A non-JSON reply, or one without a Boolean "handled", reports false.
        adapter.onFrameworkResponse((result as? JSONObject)?.optBoolean("handled") ?: false)
    }
}
