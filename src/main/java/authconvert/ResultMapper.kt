/*
 * Turns a TokenResult into the string-keyed map sent over the channel; a null result gives null,
 * not an empty map.
 */
package authconvert

import authmodel.TokenResult

object ResultMapper {
    fun fromTokenResult(result: TokenResult?) = result?.let {
        mapOf(
            "token" to it.token,
            "authTimestamp" to it.authTimestamp,
            "issuedAtTimestamp" to it.issuedAtTimestamp,
            "expirationTimestamp" to it.expirationTimestamp,
            "signInProvider" to it.signInProvider,
            "claims" to it.claims,
        )
    }
}
