package sessions

import collect.FrozenList

import rtsp.MessageHeaders

import values.SessionHeader

/** Collects RTSP headers in order; as the OPTIONS-reply record it carries the server's [publicMethods]. */
class HeaderBuilder(@JvmField val publicMethods: FrozenList<Int>?) {
    private val entries = ArrayList<Pair<String, String>>()

    /** Kind 23: an empty header builder. */
    constructor(kind: Int) : this(null)

    /**
     * CSeq and User-Agent always come first. Session is added only when a session id is given.
     */
    constructor(cseq: Int, userAgent: String, sessionId: String?) : this(null) {
        add("CSeq", cseq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String) {
        entries.add(name to value)
    }

    /** Adds each "Name: value" line. */
    fun addLines(lines: List<*>) {
        // A line with no colon becomes a name with an empty value. Only the first colon splits, so
        // "Range: npt=0:5" keeps "npt=0:5".
        for (line in lines.map { it.toString() }) add(line.substringBefore(':').trim(), line.substringAfter(':', "").trim())
    }

    fun build() = MessageHeaders(entries.toList())
}

/** Kind 27: the SETUP-reply record. */
class SessionCallback(@JvmField val sessionHeader: SessionHeader, kind: Int)
