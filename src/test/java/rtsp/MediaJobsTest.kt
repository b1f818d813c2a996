/*
 * Tests player events, RTSP, DRM provisioning, transport-stream parsing and extractor loading by
 * making this class every listener and callback the code needs. Each callback appends a list of
 * its arguments, or a formatted string, to heard, and tests compare heard with an expected
 * sequence. Each test gets a fresh PlayerCore whose timeline has two periods, with period 1
 * current and k2 as the reading key. RTSP requests go into out, and replies are fed back through
 * reply; DRM tests queue sessions and run the main looper so provisioning can proceed.
 */
package rtsp

import analytics.*
import android.net.Uri
import android.os.Looper
import android.util.Pair
import app.bridge.PlatformBridge
import app.dispatch.*
import app.tasks.TaskDispatcher
import bridge.ValueHolder
import collect.*
import drm.*
import extensions.ConstructorSupplier
import extractor.StreamExtractor
import loading.LoadInfo
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import playback.PlaybackError
import player.*
import renderer.*
import session.PeriodRef
import streaming.*
import ts.TransportStreamParser
import video.*
import java.io.*
import java.util.concurrent.TimeUnit.MILLISECONDS
import session.SessionListener as WindowListener

/**
 * Has a single String constructor, which extensionExtractor finds by reflection.
 */
class Ext(val name: String) : StreamExtractor

/** Plays the player's caller: what its listeners hear goes to [heard]. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest : AnalyticsListener, SessionListener, PlaybackListener, WindowListener, MediaSourceListener, MediaDrmAccess, DrmCallback {
    private val heard = ArrayList<Any?>()
    /**
     * A single shared instance. IOException does not override equals, so assertions match it only
     * by identity.
     */
    private val error = IOException()
    private val k1 = MediaPeriodKey("a", 0)
    private val k2 = MediaPeriodKey("b", 1)
    private val player = PlayerCore().apply {
        timeline = Timeline(listOf(PeriodInfo("a", 0), PeriodInfo("b", 1)))
        currentPeriodIndex = 1
        eventCollector.listeners.add(this@MediaJobsTest)
        // readingKey is set before refresh(timeline), so the tracker works from k2 from the start.
        eventCollector.queueTracker.run { readingKey = k2; refresh(timeline) }
    }
    private val collector = player.eventCollector
    private val tracker = collector.queueTracker
    private val relay = RendererEventRelay(RendererListener(player))
    private val out = ByteArrayOutputStream()
    private val session = RtspSession(this, this, "ua", Uri.parse("rtsp://u:p@h/s"), out)
    private var provisionFailure: Exception? = null

    override fun onAudioInputFormatChanged(eventTime: EventTime, format: TrackFormat?, details: FormatDetails?) = at("audio", eventTime, format, details)
    override fun onVideoInputFormatChanged(eventTime: EventTime, format: TrackFormat?, details: FormatDetails?) = at("video", eventTime, format, details)
    override fun onVideoDecoderReleased(eventTime: EventTime, decoderName: String) = at("released", eventTime, decoderName)
    override fun onSessionError(eventTime: EventTime, error: Exception?) = at("error", eventTime, error)
    override fun onSessionError(windowIndex: Int, periodKey: MediaPeriodKey?, error: Exception?) = hear(windowIndex, periodKey, error)
    override fun onMediaEvent(windowIndex: Int, periodKey: MediaPeriodKey?, info: LoadInfo?) = hear(windowIndex, periodKey, info)
    override fun onTimelineRequestFailed(message: String?, error: Throwable?) { heard += "${error?.javaClass?.simpleName}: $message" }
    /**
     * Also queues the loaded tracks for setup, so continueSetup has a track to send SETUP for.
     */
    override fun onTimelineLoaded(timing: SessionTiming, tracks: FrozenArrayList<RtspTrack>) {
        hear(timing.startTimeMs, timing.durationMs, *tracks.map { "${it.uri}" }.toTypedArray())
        session.setupQueue += tracks
    }
    override fun onSetupCompleted() { heard += "setup" }
    override fun onPlaybackStarted(startUs: Long, timings: FrozenList<TrackTiming>) = hear(startUs, *timings.map { "${it.uri} ${it.sequence} ${it.rtpTime}" }.toTypedArray())
    override fun onPlaybackError(error: PlaybackError) { heard += "playback ${error.javaClass.simpleName}: ${error.message}" }
    override fun getProvisionRequest() = ProvisionRequest(byteArrayOf(1), "u")
    override fun provideProvisionResponse(response: ByteArray) = hear(*response.toTypedArray())
    /**
     * Appends 2 to the request data, so byteArrayOf(1) yields [1, 2]. It throws instead whenever
     * provisionFailure is set.
     */
    override fun executeProvisionRequest(request: ProvisionRequest) = provisionFailure?.let { throw it } ?: (request.data + 2)
    override fun onSessionError(error: Exception, errorSource: Int) = hear(error, errorSource)

    private fun hear(vararg values: Any?) { heard.add(values.toList()) }

    private fun at(name: String, eventTime: EventTime, vararg values: Any?) = hear(name, eventTime.windowIndex, eventTime.periodKey, *values)

    /**
     * Returns what the session wrote since the last call and clears the stream.
     */
    private fun sent() = out.toString().also { out.reset() }

    /**
     * Hands the lines to the session as a received message, the first line being the status or
     * request line.
     */
    private fun reply(vararg lines: String) = PlatformBridge.handleRtspMessage(PlatformBridge(session), lines.toList())

    /** Sends [method] and answers it. */
    private fun exchange(method: Int, status: Int, vararg lines: String, extra: Map<String, String> = emptyMap()) {
        // Read before send, which advances the counter, so the reply carries this request's CSeq.
        val cseq = session.sender.number
        session.sender.send(method, session.uri, session.sessionId, extra)
        // Drops the request text, so out holds only what the session writes in answer to the
        // reply.
        out.reset()
        reply("RTSP/1.0 $status Reason", "CSeq: $cseq", *lines)
    }

    /**
     * Builds a section from head, the fixed bytes after it and the program entries, and parses it
     * into parser. Returns the parser's payload-reader keys in index order and its remaining PMT
     * count.
     */
    private fun readPat(parser: TransportStreamParser, programs: String, head: String = "00 B0"): List<Any> {
        val section = "$head 0D 00 01 C1 00 00 $programs".split(" ").map { it.toInt(16).toByte() }
        PlatformBridge(parser).consume(ByteReader(section.toByteArray()))
        return parser.payloadReaders.run { listOf((0 until size()).map { keyAt(it) }, parser.remainingPmtCount) }
    }

    @Test fun queueUpdate() {
        DispatchRunnable(PlayerEventRelay(collector), FrozenListBuilder<Any>().add(k1).add(k2), k1, 0).run()
        assertEquals(listOf(k1, k2), tracker.queue)
        // After the update, the playing key is k1, the reading key is k1 and the current key is
        // k2.
        assertEquals(listOf(k1, k1, k2), listOf(tracker.playingKey, tracker.readingKey, tracker.currentKey))
        assertSame(player.timeline, tracker.timelines[k1])
    }

    @Test fun holderSessionError() {
        // The pair supplies the window index 3 and the key k2 that the error event carries.
        DispatchRunnable(ValueHolder(PlaybackInternals(collector)), Pair(3, k2), error, 1).run()
        assertEquals(listOf(listOf("error", 3, k2, error)), heard)
    }

    @Test fun inputFormats() {
        val format = TrackFormat()
        val details = FormatDetails()
        // Kind 2 reports the audio format and kind 13 the video format. Both are timed at window 1
        // and key k2, and only the video format is stored on the player.
        for (kind in listOf(2, 13)) DispatchRunnable(relay, format, details, kind).run()
        assertEquals(listOf(listOf("audio", 1, k2, format, details), listOf("video", 1, k2, format, details)), heard)
        assertSame(format, player.videoFormat)
    }

    @Test fun periodEvents() {
        val info = LoadInfo()
        // PeriodRef and PeriodEventTarget each pass their own window index and key to the
        // listener, along with the third argument.
        DispatchRunnable(PeriodRef(2, k1), this, error, 5).run()
        DispatchRunnable(PeriodEventTarget(3, k2), this, info, 9).run()
        assertEquals(listOf(listOf(2, k1, error), listOf(3, k2, info)), heard)
    }

    @Test fun streamSetupResponse() {
        val track = Track("t")
        // A response with a track registers it under id 1 and marks tracks changed. A response
        // without a track registers nothing, yet both responses set the session id.
        for (response in listOf(SetupResponse(track, 1), SetupResponse(null, 2))) {
            val client = StreamClient(StreamSession())
            DispatchRunnable(ResponseHandler(ResponseOwner(client)), "id", response, 7).run()
            client.session.run { hear(client.sessionId, controller.trackRegistry.entries, tracksChanged, paused) }
        }
        assertEquals(listOf(listOf("id", mapOf(1 to track), true, false), listOf("id", mapOf<Int, Track>(), false, false)), heard)
    }

    @Test fun packetWrite() {
        val owner = ChannelOwner { bytes, error -> hear(bytes!!.toList(), error.message) }
        DispatchRunnable(PacketWriter(out, owner), byteArrayOf(1, 2), null, 8).run()
        assertArrayEquals(byteArrayOf(1, 2), out.toByteArray())
        // An unconnected pipe fails on write, and the owner is given the bytes and the exception
        // message.
        DispatchRunnable(PacketWriter(PipedOutputStream(), owner), byteArrayOf(1), null, 8).run()
        owner.closed = true
        // Once the owner is closed, the same failure is not reported, so heard holds a single
        // entry.
        DispatchRunnable(PacketWriter(PipedOutputStream(), owner), byteArrayOf(2), null, 8).run()
        assertEquals(listOf(listOf(listOf<Byte>(1), "Pipe not connected")), heard)
    }

    @Test fun decoderReleased() {
        TaskDispatcher("c2.avc", relay, 0).run()
        assertEquals(listOf(listOf("released", 1, k2, "c2.avc")), heard)
    }

    @Test fun rtspSession() {
        exchange(4, 200)
        // The 200 reply to request 4 makes the session send DESCRIBE by itself, with the
        // credentials stripped from the URI.
        assertEquals("DESCRIBE rtsp://h/s RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: ua\r\nAccept: application/sdp\r\n\r\n", sent())
        exchange(2, 200, "", "a=range:npt=0-10", "m=video 0 RTP/AVP 96", "a=control:t1")
        // npt=0-10 gives a start of 0 ms and a duration of 10000 ms, and the track control t1 is
        // resolved against the base URI.
        assertEquals(listOf(0L, 10000L, "rtsp://h/s/t1"), heard.last())
        session.continueSetup()
        assertTrue(sent().startsWith("SETUP rtsp://h/s/t1 "))
        reply("RTSP/1.0 200 OK", "CSeq: 3", "Session: s1;timeout=40", "Transport: T")
        // timeout=40 in the Session header becomes 40000 ms.
        assertEquals(listOf("s1", 40000L, 1, "setup"), listOf(session.sessionId, session.timeoutMs, session.state, heard.last()))
        exchange(6, 200)
        assertEquals(listOf(0L), heard.last())
        // Nothing is sent at 19999 ms, and OPTIONS is sent at 20000 ms, which is half of the 40000
        // ms timeout.
        idleMainLooper(19999, MILLISECONDS)
        assertEquals("", sent())
        idleMainLooper(1, MILLISECONDS)
        assertTrue(sent().startsWith("OPTIONS "))
    }

    @Test fun rtspStatusBranchesAndCSeq() {
        exchange(2, 302, "Location: rtsp://u:p@h2/x")
        // The 302 Location is followed, and the user info is again dropped from the new URI.
        assertTrue(sent().startsWith("DESCRIBE rtsp://h2/x "))
        exchange(2, 401, "WWW-Authenticate: Basic realm=\"r\"")
        assertTrue(sent().contains("Authorization: Basic dTpw"))
        // A second 401 is reported as a failure. The two 200 replies after it add nothing to
        // heard.
        reply("RTSP/1.0 401 Unauthorized", "CSeq: 3")
        reply("RTSP/1.0 200 OK", "CSeq: 3")
        reply("RTSP/1.0 200 OK", "CSeq: 9")
        exchange(10, 200, "Session: a;timeout=x", "Transport: T")
        exchange(6, 500)
        session.tracksLoaded = true
        // A 461 for a UDP transport is reported as UdpUnsupportedException. The same status for
        // TCP is reported as a plain PlaybackError.
        exchange(10, 461, extra = mapOf("Transport" to "RTP/AVP"))
        exchange(10, 461, extra = mapOf("Transport" to "RTP/AVP/TCP"))
        assertEquals(listOf(
            "PlaybackError: DESCRIBE 401",
            "PlaybackError: parsing.MalformedDataException: Invalid Session header a;timeout=x",
            "PlaybackError: PLAY 500",
            "playback UdpUnsupportedException: SETUP 461",
            "playback PlaybackError: SETUP 461",
        ), heard)
        session.state = 2
        exchange(5, 200)
        // A 200 to request 5 in state 2 sets state 1 and writes nothing.
        assertEquals(listOf(1, ""), listOf(session.state, sent()))
        session.state = 2
        session.pendingSeekUs = 5000000
        exchange(5, 200)
        // With a pending seek of 5000000 us, the next request carries Range npt=5.000-.
        assertTrue(sent().contains("Range: npt=5.000-"))
        session.sessionId = "s1"
        reply("OPTIONS rtsp://h/s RTSP/1.0", "CSeq: 17", "")
        // A server-sent OPTIONS is refused with 405, echoing its CSeq and adding the user agent
        // and the session id.
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 17\r\nUser-Agent: ua\r\nSession: s1\r\n\r\n", sent())
        reply("GET_PARAMETER rtsp://h/s RTSP/1.0", "CSeq: 3", "")
        // The incoming CSeq 17 moves the counter to 18. The later CSeq 3 does not lower it.
        assertEquals(18, session.sender.number)
    }

    @Test fun sdpRangeAndRtpInfo() {
        exchange(2, 200, "", "a=range:npt=x-", "m=video 0 RTP/AVP 96")
        exchange(2, 200, "", "a=range:npt=now-", "m=audio 0 RTP/SAVP 0")
        exchange(2, 200, "", "a=range:npt=1.5-4", "m=video 0 RTP/AVP 96")
        session.state = 1
        exchange(6, 200, "Range: npt=2.5-", "RTP-Info: url=t1;seq=7;rtptime=90,url=rtsp://x/t2")
        exchange(6, 200, "RTP-Info: seq=1")
        // npt=x- is an SDP error, and an audio RTP/SAVP track leaves nothing playable. npt=1.5-4
        // gives 1500 ms and a 2500 ms duration. Range npt=2.5- becomes 2500000 us. A relative url
        // is resolved against the base URI, while missing seq and rtptime read -1 and TIME_UNSET.
        // An RTP-Info entry without url is dropped, leaving only the start 0.
        assertEquals(listOf(
            "MalformedDataException: SDP format error.",
            "null: No playable track.",
            listOf(1500L, 2500L, "rtsp://h/s"),
            listOf(2500000L, "rtsp://h/s/t1 7 90", "rtsp://x/t2 -1 ${MediaUtil.TIME_UNSET}"),
            listOf(0L),
        ), heard)
    }

    @Test fun sessionHeaderTimeout() {
        // A Session header without a timeout defaults to 60000 ms.
        assertEquals(60000L, MessageUtil.parseSessionHeader("a").timeoutMs)
    }

    @Test fun patSection() {
        assertEquals(listOf(listOf(256), 1), readPat(TransportStreamParser(0), "00 00 E0 10 00 01 E1 00"))
    }

    @Test fun patBitLayout() {
        // One parser takes four sections in turn, so its state carries over. The results are
        // checked after the second and fourth sections.
        val parser = TransportStreamParser(2)
        readPat(parser, "00 01 E1 00", "02 B0")
        assertEquals(listOf(listOf(0), 0), readPat(parser, "00 01 E1 00", "00 30"))
        readPat(parser, "00 01 E1 00 00 02 FF FF")
        assertEquals(listOf(listOf(0, 256, 8191), 2), readPat(parser, "00 01 E1 00"))
    }

    @Test fun currentKeyResolution() {
        tracker.currentKey = k1
        // An empty queue update leaves the current key at k1.
        DispatchRunnable(PlayerEventRelay(collector), FrozenListBuilder<Any>(), null, 0).run()
        assertSame(k1, tracker.currentKey)
        val ad = MediaPeriodKey("b", 1, 0, 0)
        fun resolve(vararg queue: MediaPeriodKey) = MediaQueueTracker.resolveCurrentKey(player, FrozenList.copyOf(queue.toList()), k2, null)
        // With no ad playing and an empty queue, the given reading key k2 is returned.
        assertEquals(k2, resolve())
        player.currentAdGroupIndex = 0
        player.currentAdIndex = 0
        // While ad 0 of group 0 plays, an empty queue resolves to null. A queue holding the ad's
        // key resolves to that key.
        assertEquals(listOf(null, ad), listOf(resolve(), resolve(k2, ad)))
    }

    @Test fun drmProvisioning() {
        val sessions = List(2) { DrmSessionImpl(this, this, Looper.getMainLooper()) }
        val manager = PlatformBridge(9)
        sessions.forEach(manager::enqueueRequest)
        idleMainLooper()
        manager.failPendingRequests(error, false)
        provisionFailure = error
        manager.enqueueRequest(sessions[0])
        idleMainLooper()
        manager.failPendingRequests(error, true)
        // The expected sequence is one provisioning response [1, 2] for the two queued sessions,
        // then three errors with source 3, then one with source 1.
        assertEquals(listOf(listOf<Byte>(1, 2), listOf(error, 3), listOf(error, 3), listOf(error, 3), listOf(error, 1)), heard)
    }

    @Test fun extensionExtractor() {
        var lookups = 0
        fun loader(name: String) = PlatformBridge(ConstructorSupplier { lookups++; Class.forName(name).getConstructor(String::class.java) })
        assertEquals("a", (loader("rtsp.Ext").createExtractor("a") as Ext).name)
        val missing = loader("rtsp.Missing")
        // A missing class yields null both times, and its lookup is not retried: lookups is 1
        // after Ext and 2 at the end.
        assertEquals(listOf(null, null, 2), listOf(missing.createExtractor(), missing.createExtractor(), lookups))
        // Object has no String constructor, and that failure surfaces as a RuntimeException with
        // this message.
        assertEquals("Error instantiating extension", assertThrows(RuntimeException::class.java) { loader("java.lang.Object").createExtractor() }.message)
    }
}
