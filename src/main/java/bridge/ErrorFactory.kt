/*
 * Builds the ChannelError values sent back over a channel: a fixed no-user error, or an "unknown"
 * error carrying the exception's message.
 */
package bridge

import java.util.concurrent.ExecutionException

/** An error sent back over a channel. */
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)

object ErrorFactory {
    fun noUser(): Throwable = ChannelError("NO_CURRENT_USER", "No user currently signed in.", null)

    fun fromException(e: Exception): Throwable {
        // Unwraps an ExecutionException so that the message is the underlying failure's, not the
        // wrapper's.
        val cause = if (e is ExecutionException) e.cause ?: e else e
        return ChannelError("unknown", cause.message, mapOf("code" to "unknown", "message" to cause.message))
    }
}

class ValueHolder(@JvmField val value: Any?)
