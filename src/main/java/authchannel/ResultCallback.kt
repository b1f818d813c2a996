package authchannel

/** The request's app: which app's signed-in user a call is about. */
class AuthRequest(@JvmField val appName: String)

/** The reply to one Dart call; the channel's caller implements it. */
interface ResultCallback {
    /**
     * The map may be null, as ResultMapper gives for a null result.
     */
    fun success(result: Map<String, Any?>?)

    fun error(error: Throwable)
}
