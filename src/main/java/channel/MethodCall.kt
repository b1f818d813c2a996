package channel

typealias Messenger = channels.Messenger
typealias ChannelCodec = channels.MessageCodec
typealias ChannelResult = MethodResult

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    /**
     * Null when arguments are not a map or the key is absent. The cast is unchecked, so a wrong T
     * fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String?): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** The answer to one method call; `error` takes the details first, as every caller passes them. */
interface MethodResult {
    fun success(result: Any?)
    fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?)
    fun notImplemented()
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
