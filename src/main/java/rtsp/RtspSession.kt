/*
 * An RTSP client for one presentation. RtspSession holds the session state and sends each request
 * through its RtspExchange: continueSetup sends a SETUP for each queued track, and startPlayback
 * then sends a PLAY with a start range. The companion's accessors expose that state to the code
 * that handles replies, and dispatchError sends failures to one of the two listeners. MessageUtil
 * parses and writes RTSP messages and their Authorization, Session and Public headers. SdpParser,
 * SessionTiming and TrackTimingParser read the DESCRIBE body, the Range header and the RTP-Info
 * header, and AuthInfo builds the Authorization header value.
 */
package rtsp

import android.net.Uri
import android.os.Handler
import android.util.Log
import android.util.SparseArray

import app.bridge.ResponseParts

import collect.FrozenArrayList
import collect.FrozenList

import exchange.RtspExchange

import java.io.OutputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Base64
import java.util.Locale
import java.util.regex.Pattern

import media.MediaUtil

import parsing.MalformedDataException

import playback.PlaybackError

import sessions.HeaderBuilder

import values.SessionHeader

/** Hears how the session's DESCRIBE went; the player's caller implements it. */
interface SessionListener {
    /**
     * dispatchError calls this with the error's message and the error itself, but only while
     * tracksLoaded is false.
     */
    fun onTimelineRequestFailed(message: String?, error: Throwable?)

    fun onTimelineLoaded(timing: SessionTiming, tracks: FrozenArrayList<RtspTrack>)
}

/** Hears how setup and playback go; the player's caller implements it. */
interface PlaybackListener {
    /**
     * continueSetup calls this once setupQueue is empty, and does so at once if the queue was
     * empty from the start.
     */
    fun onSetupCompleted()

    fun onPlaybackStarted(startUs: Long, timings: FrozenList<TrackTiming>)

    /**
     * dispatchError calls this instead of onTimelineRequestFailed once tracksLoaded is true.
     */
    fun onPlaybackError(error: PlaybackError)
}

/** The session's connection: writes each message as CRLF-separated lines. */
class RtspConnection(private val output: OutputStream) {
    /**
     * No CRLF is added after the last element, so whatever ends the message must already be in the
     * list; serializeResponse, for example, puts an empty line between the headers and the body.
     */
    fun send(lines: List<*>) {
        // Kotlin's toByteArray encodes the text as UTF-8.
        output.write(lines.joinToString(MessageUtil.LINE_SEPARATOR).toByteArray())
        output.flush()
    }
}

/** The RTSP client of one presentation; replies reach it through `PlatformBridge.handleRtspMessage`. */
class RtspSession(
    @JvmField val sessionListener: SessionListener,
    @JvmField val playbackListener: PlaybackListener,
    @JvmField val userAgent: String,
    uri: Uri,
    output: OutputStream,
) {
    @JvmField val messageChannel = RtspConnection(output)
    /**
     * continueSetup, startPlayback and KeepAliveTask all send through this, passing a method
     * number, a URI, the session id and extra headers.
     */
    @JvmField val sender = RtspExchange(0, null, this)
    /**
     * The user info is stripped so that credentials stay out of request URIs and log lines;
     * userInfo keeps them apart.
     */
    @JvmField var uri: Uri = MessageUtil.stripUserInfo(uri)
    /**
     * Passed with every request sent from this class; it stays null until something assigns it.
     */
    @JvmField var sessionId: String? = null
    @JvmField var keepAlive: KeepAliveTask? = null
    /**
     * Starts at -1; continueSetup and resetState both set it to 0.
     */
    @JvmField var state = -1
    /**
     * Matches the 60 s that parseSessionHeader uses when a Session header has no timeout.
     */
    @JvmField var timeoutMs = 60000L
    @JvmField var pendingSeekUs = MediaUtil.TIME_UNSET
    /**
     * Decides which listener dispatchError reports to.
     */
    @JvmField var tracksLoaded = false
    @JvmField var pausePending = false

    /** The tracks the caller chose to play; [continueSetup] sets them up one by one. */
    @JvmField val setupQueue = ArrayDeque<RtspTrack>()
    private var userInfo = MessageUtil.parseUserInfo(uri)
    private var authInfo: AuthInfo? = null
    /**
     * Only markAuthorizationRequested sets this, and nothing in this class clears it.
     */
    private var authorizationRequested = false
    private val pendingRequests = SparseArray<PendingRequest>()

    /**
     * Each call removes one track and sends a single SETUP, so it has to be called again to move
     * to the next track; when the queue is empty it reports that setup is complete.
     */
    fun continueSetup() {
        val track = setupQueue.poll()
        if (track == null) {
            playbackListener.onSetupCompleted()
            return
        }
        // The state is set back to 0 before every SETUP.
        state = 0
        // In MessageUtil's method numbering 10 is SETUP; the Transport value comes from
        // buildTracks, for example "RTP/AVP/TCP;unicast;interleaved=0-1".
        sender.send(10, track.uri, sessionId, mapOf("Transport" to track.transport))
    }

    /**
     * In MessageUtil's numbering 6 is PLAY. The milliseconds become NPT seconds with three
     * decimals, and Locale.US keeps '.' as the decimal point: 1500 gives "npt=1.500-", an
     * open-ended range.
     */
    fun startPlayback(ms: Long) {
        sender.send(6, uri, sessionId, mapOf("Range" to String.format(Locale.US, "npt=%.3f-", ms / 1000.0)))
    }

    companion object {
        @JvmStatic
        fun logMessage(session: RtspSession, lines: List<*>) {
            // Logs only when DEBUG is loggable for the tag; the session URI, without credentials,
            // goes first and then each line.
            if (Log.isLoggable("RtspSession", Log.DEBUG)) Log.d("RtspSession", "${session.uri}\n" + lines.joinToString("\n"))
        }

        @JvmStatic
        fun pendingRequests(session: RtspSession) = session.pendingRequests

        @JvmStatic
        fun dispatchError(session: RtspSession, error: PlaybackError) {
            if (session.tracksLoaded) {
                session.playbackListener.onPlaybackError(error)
            } else {
                session.sessionListener.onTimelineRequestFailed(error.message, error)
            }
        }

        @JvmStatic
        fun getState(session: RtspSession) = session.state

        @JvmStatic
        fun resetState(session: RtspSession) {
            session.state = 0
        }

        @JvmStatic
        fun getSessionListener(session: RtspSession) = session.sessionListener

        @JvmStatic
        fun setUri(session: RtspSession, uri: Uri) {
            session.uri = uri
        }

        @JvmStatic
        fun getUri(session: RtspSession) = session.uri

        @JvmStatic
        fun setUserInfo(session: RtspSession, userInfo: UserInfo?) {
            session.userInfo = userInfo
        }

        @JvmStatic
        fun getUserInfo(session: RtspSession) = session.userInfo

        @JvmStatic
        fun getSender(session: RtspSession) = session.sender

        @JvmStatic
        fun getSessionId(session: RtspSession) = session.sessionId

        @JvmStatic
        fun isAuthorizationRequested(session: RtspSession) = session.authorizationRequested

        @JvmStatic
        fun markAuthorizationRequested(session: RtspSession) {
            session.authorizationRequested = true
        }

        @JvmStatic
        fun setAuthInfo(session: RtspSession, authInfo: AuthInfo) {
            session.authInfo = authInfo
        }

        @JvmStatic
        fun getAuthInfo(session: RtspSession) = session.authInfo

        /** The SDP's RTP/AVP media, each on its control URL resolved against the content base. */
        @JvmStatic
        fun buildTracks(describe: ResponseParts, uri: Uri): FrozenArrayList<RtspTrack> {
            // The base URI is Content-Base if present, then Content-Location, then the request
            // URI.
            val headers = describe.first as MessageHeaders
            val base = Uri.parse(headers.get("Content-Base") ?: headers.get("Content-Location") ?: uri.toString())
            // A line such as "video 0 RTP/AVP 96" has its protocol in the third field; only an
            // exact "RTP/AVP" match is kept, so "RTP/SAVP" media are dropped.
            val media = (describe.second as SessionDescription).media.filter { it.line.split(" ").getOrNull(2) == "RTP/AVP" }
            // Channels come from each track's place among the kept media: track i gets 2i and
            // 2i+1, so the second kept track asks for "interleaved=2-3".
            val tracks = media.mapIndexed { index, description ->
                RtspTrack(resolveUri(base, description.attributes["control"]), "RTP/AVP/TCP;unicast;interleaved=${2 * index}-${2 * index + 1}")
            }
            return FrozenArrayList(tracks.toTypedArray())
        }
    }
}

/** Sends an OPTIONS request every [intervalMs] so that the server keeps the session. */
class KeepAliveTask(private val session: RtspSession, private val intervalMs: Long) : Runnable {
    @JvmField var started = false
    @JvmField val handler: Handler = MediaUtil.createHandler(null)

    /**
     * In MessageUtil's numbering 4 is OPTIONS. The task posts itself again after each send, so
     * once started it repeats every intervalMs until its callbacks are removed from the handler.
     */
    override fun run() {
        session.sender.send(4, session.uri, session.sessionId, emptyMap())
        handler.postDelayed(this, intervalMs)
    }
}

/**
 * transport is the whole Transport header value sent with SETUP.
 */
class RtspTrack(@JvmField val uri: Uri, @JvmField val transport: String)

/**
 * TrackTimingParser uses a sequence of -1 and an rtpTime of TIME_UNSET when the entry lacks them.
 */
class TrackTiming(@JvmField val uri: Uri, @JvmField val sequence: Int, @JvmField val rtpTime: Long)

class PendingRequest(@JvmField val method: Int, @JvmField val uri: Uri, @JvmField val extra: Map<String, String>, @JvmField val headers: MessageHeaders)

class UdpUnsupportedException(message: String) : PlaybackError(message)

class UserInfo(@JvmField val username: String, @JvmField val password: String)

/** A WWW-Authenticate challenge: [mechanism] 1 is basic, 2 is digest. */
class AuthInfo(@JvmField val mechanism: Int, private val realm: String, private val nonce: String, private val opaque: String?) {
    /**
     * Basic sends "username:password" in Base64. Digest sends the MD5 of MD5(user:realm:password),
     * the nonce and MD5(method:uri), joined by ':', with no qop.
     */
    fun header(user: UserInfo, method: Int, uri: Uri): String {
        // For example, user "a" with password "b" gives "Basic YTpi".
        if (mechanism == 1) return "Basic " + Base64.getEncoder().encodeToString("${user.username}:${user.password}".toByteArray())
        val response = md5(md5("${user.username}:$realm:${user.password}") + ":$nonce:" + md5("${MessageUtil.methodName(method)}:$uri"))
        val header = "Digest username=\"${user.username}\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\""
        // The opaque value is echoed only when the challenge carried one.
        return if (opaque == null) header else "$header, opaque=\"$opaque\""
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the result has 32 characters.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * Header names match without regard to case; order and repeated names are kept.
 */
class MessageHeaders(private val entries: List<Pair<String, String>>) {
    /**
     * Returns the first matching value, or null when no header has the name.
     */
    fun get(name: String) = entries.firstOrNull { it.first.equals(name, true) }?.second

    fun values(name: String): FrozenList<String> = FrozenList.copyOf(entries.filter { it.first.equals(name, true) }.map { it.second })

    /**
     * Gives each header as "Name: value" with no line ending; send adds the CRLFs.
     */
    fun lines() = entries.map { "${it.first}: ${it.second}" }
}

object MessageUtil {
    /**
     * Group 1 is the three-digit status code and group 2 the reason phrase.
     */
    @JvmField val STATUS_LINE: Pattern = Pattern.compile("RTSP/1\\.0 (\\d{3}) (.+)")
    @JvmField val REQUEST_LINE: Pattern = Pattern.compile("([A-Z_]+) (.*) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"
    /**
     * A method's number is its place in this list plus one: ANNOUNCE is 1, OPTIONS 4, PLAY 6,
     * SETUP 10 and TEARDOWN 12.
     */
    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
        "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN",
    )
    /**
     * Only quoted parameters are read; an unquoted one such as algorithm=MD5 is ignored.
     */
    private val AUTH_PARAMETER = Regex("(\\w+)=\"([^\"]*)\"")
    /**
     * Group 1 is the session id and group 2 the optional timeout in seconds; at most one space may
     * follow the ';'.
     */
    private val SESSION = Regex("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?")

    @JvmStatic
    fun parseResponse(lines: List<*>): RtspExchange {
        // The result of matches() is not checked, so a status line that does not match makes
        // matcher.group throw IllegalStateException.
        val matcher = STATUS_LINE.matcher(lines[0].toString())
        matcher.matches()
        // The first empty line separates headers from body. For ["RTSP/1.0 200 OK", "CSeq: 1", "",
        // "v=0"], end is 2, the headers are ["CSeq: 1"] and the body is "v=0". With no empty line,
        // every line after the status line is a header and the body is "".
        val end = lines.indexOf("").let { if (it < 0) lines.size else it }
        val headers = HeaderBuilder(23)
        headers.addLines(lines.subList(1, end))
        // The body lines are joined again with CRLF.
        return RtspExchange(matcher.group(1).toInt(), headers.build(), lines.drop(end + 1).joinToString(LINE_SEPARATOR))
    }

    @JvmStatic
    fun methodName(method: Int) = METHODS[method - 1]

    @JvmStatic
    fun parseMethod(name: String): Int {
        // Names must match exactly, case included; an unknown name throws
        // IllegalArgumentException.
        val index = METHODS.indexOf(name)
        require(index >= 0) { "Unknown RTSP method $name" }
        return index + 1
    }

    @JvmStatic
    fun stripUserInfo(uri: Uri): Uri =
        if (uri.userInfo == null) uri else uri.buildUpon().encodedAuthority(uri.encodedAuthority!!.substringAfter('@')).build()

    /**
     * The text splits only at the first ':', so a password may itself contain ':'; user info
     * without a ':' gives null.
     */
    @JvmStatic
    fun parseUserInfo(uri: Uri) = uri.userInfo?.split(":", limit = 2)?.takeIf { it.size == 2 }?.let { UserInfo(it[0], it[1]) }

    @Throws(MalformedDataException::class)
    @JvmStatic
    fun parseAuthHeader(header: String): AuthInfo {
        val values = AUTH_PARAMETER.findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        val mechanism = listOf("Basic", "Digest").indexOfFirst { header.startsWith(it) } + 1
        val realm = values["realm"]
        if (mechanism == 0 || realm == null || (mechanism == 2 && "nonce" !in values)) {
            throw MalformedDataException.malformed("Invalid WWW-Authenticate header $header", null)
        }
        return AuthInfo(mechanism, realm, values["nonce"].orEmpty(), values["opaque"])
    }

    /**
     * "OPTIONS, DESCRIBE" gives [4, 2] and a null header gives an empty list. An unknown name
     * throws IllegalArgumentException, not MalformedDataException.
     */
    @JvmStatic
    fun parsePublicHeader(header: String?): FrozenList<Int> = FrozenList.copyOf(header?.split(",")?.map { parseMethod(it.trim()) }.orEmpty())

    /** "id;timeout=seconds"; with no timeout the session lasts the RTSP default of 60 s. */
    @Throws(MalformedDataException::class)
    @JvmStatic
    fun parseSessionHeader(text: String): SessionHeader {
        val match = SESSION.matchEntire(text) ?: throw MalformedDataException.malformed("Invalid Session header $text", null)
        val timeout = match.groupValues[2]
        return SessionHeader(match.groupValues[1], if (timeout.isEmpty()) 60000 else timeout.toLong() * 1000)
    }

    @JvmStatic
    fun serializeResponse(response: RtspExchange): FrozenArrayList<String> {
        val reason = mapOf(200 to "OK", 405 to "Method Not Allowed").getValue(response.number)
        val lines = listOf("RTSP/1.0 ${response.number} $reason") + (response.first as MessageHeaders).lines() + "" + response.second.toString()
        return FrozenArrayList(lines.toTypedArray())
    }
}

/** [reference] as an absolute URI, or relative to [base]; "*" or none means [base] itself. */
internal fun resolveUri(base: Uri, reference: String?): Uri = when {
    reference == null || reference == "*" -> base
    Uri.parse(reference).isAbsolute -> Uri.parse(reference)
    else -> base.buildUpon().appendEncodedPath(reference).build()
}

/**
 * attributes holds the session-level "a=" lines; media holds the "m=" sections in their order.
 */
class SessionDescription {
    @JvmField val attributes = HashMap<String, String>()
    @JvmField val media = ArrayList<MediaDescription>()
}

/** One SDP media section: its "m=" line and its own attributes. */
class MediaDescription(@JvmField val line: String) {
    @JvmField val attributes = HashMap<String, String>()
}

object SdpParser {
    @Throws(MalformedDataException::class)
    @JvmStatic
    fun parse(sdp: String): SessionDescription {
        val description = SessionDescription()
        var attributes = description.attributes
        for (line in sdp.split(Regex("\r?\n")).filter { it.isNotEmpty() }) {
            // The length check comes first, so a one-character line throws this exception rather
            // than an index error.
            if (line.length < 2 || line[1] != '=') throw MalformedDataException.malformed("Malformed SDP line: $line", null)
            val value = line.substring(2)
            when (line[0]) {
                'm' -> attributes = MediaDescription(value).also { description.media.add(it) }.attributes
                'a' -> attributes[value.substringBefore(':')] = value.substringAfter(':', "")
            }
        }
        return description
    }
}

/**
 * durationMs is the end minus the start, or TIME_UNSET when the range is open-ended.
 */
class SessionTiming(@JvmField val startTimeMs: Long, @JvmField val durationMs: Long) {
    companion object {
        @JvmField val DEFAULT = SessionTiming(0, MediaUtil.TIME_UNSET)
        /**
         * Accepts "npt=" or "npt:", a start in seconds or "now", and an optional end.
         */
        private val NPT_RANGE = Regex("npt[:=](\\d+(?:\\.\\d+)?|now)\\s?-\\s?(\\d+(?:\\.\\d+)?)?")

        @Throws(MalformedDataException::class)
        @JvmStatic
        fun parse(range: String): SessionTiming {
            val match = NPT_RANGE.matchEntire(range) ?: throw MalformedDataException.malformed("Invalid Range $range", null)
            val (start, end) = match.destructured
            // "npt=10.5-20" gives a start of 10500 ms and a duration of 9500 ms; "now" counts as
            // 0.
            val startMs = if (start == "now") 0 else (start.toDouble() * 1000).toLong()
            return SessionTiming(startMs, if (end.isEmpty()) MediaUtil.TIME_UNSET else (end.toDouble() * 1000).toLong() - startMs)
        }
    }
}

object TrackTimingParser {
    /** One [TrackTiming] per "url=...;seq=...;rtptime=..." entry; seq and rtptime may be absent. */
    @Throws(MalformedDataException::class)
    @JvmStatic
    fun parse(sessionUri: Uri, rtpInfo: String): FrozenArrayList<TrackTiming> {
        val timings = rtpInfo.split(",").map { entry ->
            val values = entry.split(";").map { it.trim() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            try {
                // A missing url throws NoSuchElementException and a bad number throws
                // NumberFormatException; the catch below wraps either one as
                // MalformedDataException.
                TrackTiming(resolveUri(sessionUri, values.getValue("url")), values["seq"]?.toInt() ?: -1, values["rtptime"]?.toLong() ?: MediaUtil.TIME_UNSET)
            } catch (e: RuntimeException) {
                throw MalformedDataException.malformed("Invalid RTP-Info entry $entry", e)
            }
        }
        return FrozenArrayList(timings.toTypedArray())
    }
}
