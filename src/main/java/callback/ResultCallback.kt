package callback

import java.io.Serializable
import java.util.HashMap

/** Receives an operation's outcome: a result value, or a named error with its details. */
interface ResultCallback {
    fun success(response: Serializable?)

    /**
     * BaseOperation forwards both calls unchanged to its own result callback.
     */
    fun error(method: String?, args: HashMap<*, *>?)
}
