package ts

import android.util.SparseArray
import android.util.SparseIntArray

import app.bridge.PlatformBridge

import extractor.ExtractorSink

import media.ByteReader
import media.TimeOffset

/** Takes the complete PSI sections (CRC removed) of one PID. */
interface SectionPayloadHandler {
    fun init(timeOffset: TimeOffset, sink: ExtractorSink, idSource: TrackIdSource)

    fun consume(sectionData: ByteReader)
}

/** The payload reader of a PID that carries PSI sections; each section goes to [handler]. */
class SectionReader(@JvmField val handler: SectionPayloadHandler)

/** Hands out track ids to the stream readers. */
class TrackIdSource

/** The readers of a transport stream by PID; [mode] 2 (HLS) keeps the PAT reader after the first table. */
class TransportStreamParser(@JvmField val mode: Int) {
    /**
     * Keyed by PID. Readers are removed from here once they are done, so a PID without an entry
     * gets no further sections.
     */
    @JvmField val payloadReaders = SparseArray<SectionReader>()
    @JvmField var remainingPmtCount = 0

    /** The stream type of each elementary stream PID that the program map tables list. */
    @JvmField val streamTypes = SparseIntArray()

    init {
        // PID 0 carries the program association table in MPEG transport streams, so its reader is
        // registered before any packet arrives.
        payloadReaders.put(0, SectionReader(PlatformBridge(this)))
    }
}
