package login

import android.os.Bundle
import sdk.LoginFailure
import sdk.RequestError
import sdk.ServiceFailure

class LoginRequest

/** Ends a login from the extras it returned; [accessToken] or [failure] holds the outcome. */
abstract class LoginHandler {
    @JvmField
    var accessToken: String? = null

    @JvmField
    var failure: String? = null

    /** Throws the error the extras carry: a ServiceFailure when it has an error code. */
    fun processExtras(request: LoginRequest, extras: Bundle) {
        // Extras with neither an error type nor an error return normally.
        val type = extras.getString("error_type") ?: extras.getString("error") ?: return
        val message = extras.getString("error_message") ?: extras.getString("error_description")
        // Without an error code, the error becomes a plain LoginFailure with the message.
        val code = extras.getString("error_code") ?: throw LoginFailure(message)
        // The error code must be numeric, or toInt throws NumberFormatException.
        throw ServiceFailure(RequestError(type, message, code.toInt()))
    }
}

class BundleLoginHandler : LoginHandler() {
    fun complete(request: LoginRequest, values: Bundle?, error: LoginFailure?) {
        // When values is null, the error's message is recorded, or null if there is no error.
        if (values != null) accessToken = values.getString("access_token") else failure = error?.message
    }
}

class NativeLoginHandler : LoginHandler() {
    fun onSuccess(request: LoginRequest, extras: Bundle) {
        accessToken = extras.getString("access_token")
    }

    fun onFailure(request: LoginRequest, errorType: String?, errorMessage: String?, errorCode: String?) {
        // Null parts are skipped, so a type and a code alone give "type: code".
        failure = listOfNotNull(errorType, errorMessage, errorCode).joinToString(": ")
    }
}
