package fragment

/** A fragment strict-mode violation. */
open class PolicyViolation(message: String?) : RuntimeException(message)
