package values

/** A parsed RTSP Session header; [timeoutMs] is 60000 when the server gives none. */
class SessionHeader(@JvmField val sessionId: String, @JvmField val timeoutMs: Long)
