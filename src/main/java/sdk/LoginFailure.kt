/*
 * Login failure exceptions; ServiceFailure takes its message from the RequestError it carries.
 */
package sdk

open class LoginFailure(message: String?) : RuntimeException(message)

class RequestError(@JvmField val errorType: String?, private val message: String?, @JvmField val errorCode: Int) {
    fun errorMessage() = message
}

/**
 * The message is read once, when the exception is built.
 */
class ServiceFailure(@JvmField val error: RequestError) : LoginFailure(error.errorMessage())
