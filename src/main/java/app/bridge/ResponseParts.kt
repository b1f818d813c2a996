package app.bridge

/** Two parsed reply parts: (headers, session description) of a DESCRIBE, (timing, track timings) of a PLAY. */
class ResponseParts(@JvmField val first: Any?, @JvmField val second: Any?) {
    /**
     * kind and unused are accepted and dropped; only the two parts are kept.
     */
    constructor(first: Any?, second: Any?, kind: Int, unused: Boolean) : this(first, second)
}
