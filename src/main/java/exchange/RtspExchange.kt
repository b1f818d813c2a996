package exchange

import android.net.Uri

import rtsp.MessageUtil
import rtsp.PendingRequest
import rtsp.RtspSession

import sessions.HeaderBuilder

/** A response (number = status, first = headers, second = body) or a session's sender (second = session, number = next CSeq, first = last request). */
class RtspExchange(@JvmField var number: Int, @JvmField var first: Any?, @JvmField var second: Any?) {
    /**
     * Asks for an SDP description through the Accept header.
     */
    fun sendDescribeRequest(uri: Uri, sessionId: String?) = send(2, uri, sessionId, mapOf("Accept" to "application/sdp"))

    fun retryLastRequest() {
        val last = first as PendingRequest
        // Resends with the same method, URI, Session header and extra headers, under a new CSeq.
        send(last.method, last.uri, last.headers.get("Session"), last.extra)
    }

    /** Writes the request to the session's connection and records it as pending under its CSeq. */
    fun send(method: Int, uri: Uri, sessionId: String?, extra: Map<String, String>) {
        val session = second as RtspSession
        // Post-increment: with number 5 this request uses CSeq 5 and the next one 6.
        val cseq = number++
        val builder = HeaderBuilder(cseq, session.userAgent, sessionId)
        extra.forEach { (name, value) -> builder.add(name, value) }
        val authInfo = RtspSession.getAuthInfo(session)
        val userInfo = RtspSession.getUserInfo(session)
        // Authorization is added only when both auth info and user info are known.
        if (authInfo != null && userInfo != null) builder.add("Authorization", authInfo.header(userInfo, method, uri))
        val request = PendingRequest(method, uri, extra, builder.build())
        // Recorded as the last request so retryLastRequest can resend it.
        first = request
        // Kept under its CSeq so the response can be matched to it.
        RtspSession.pendingRequests(session).put(cseq, request)
        // The two empty entries end the message after the headers.
        val lines = listOf("${MessageUtil.methodName(method)} $uri RTSP/1.0") + request.headers.lines() + "" + ""
        RtspSession.logMessage(session, lines)
        session.messageChannel.send(lines)
    }
}
