package callback

import java.io.Serializable
import java.util.HashMap

/** Receives an operation's outcome: [b] a result value, [g] a named error with its details. */
interface ResultCallback {
    fun b(response: Serializable?)

    fun g(method: String?, args: HashMap<*, *>?)
}
