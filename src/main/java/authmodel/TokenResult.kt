package authmodel

/** An ID token with its claims; times are in milliseconds. */
class TokenResult(
    @JvmField val token: String?,
    @JvmField val claims: Map<String, Any?>,
    @JvmField val authTimestamp: Long,
    @JvmField val issuedAtTimestamp: Long,
    @JvmField val expirationTimestamp: Long,
    @JvmField val signInProvider: String?,
)
