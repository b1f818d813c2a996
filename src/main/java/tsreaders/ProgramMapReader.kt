package tsreaders

import extractor.ExtractorSink

import media.ByteReader
import media.TimeOffset

import ts.SectionPayloadHandler
import ts.TrackIdSource
import ts.TransportStreamParser

/** Reads the program map table on [pid]: records each elementary stream's type on the parser. */
class ProgramMapReader(private val parser: TransportStreamParser, private val pid: Int) : SectionPayloadHandler {
    override fun init(timeOffset: TimeOffset, sink: ExtractorSink, idSource: TrackIdSource) {}

    override fun consume(sectionData: ByteReader) {
        // Table id 2 marks a program map section. Any other table on this PID is ignored and does
        // not count against remainingPmtCount.
        if (sectionData.readUnsignedByte() != 2) return
        // Section length, program number, version, section numbers and PCR PID come first.
        sectionData.skipBytes(9)
        // Skips the program info descriptors. Their length is 12 bits, so 0x0F keeps the low four
        // bits of the first byte; 0xF0 0x05 gives 5.
        sectionData.skipBytes(readField(sectionData, 0x0F))
        while (sectionData.bytesLeft() > 0) {
            val streamType = sectionData.readUnsignedByte()
            // The elementary PID is 13 bits, hence the 0x1F mask on its high byte.
            val streamPid = readField(sectionData, 0x1F)
            sectionData.skipBytes(readField(sectionData, 0x0F))
            parser.streamTypes.put(streamPid, streamType)
        }
        // Outside mode 2 this reader is dropped after one table, so later sections on this PID are
        // not read.
        parser.remainingPmtCount--
        if (parser.mode != 2) parser.payloadReaders.remove(pid)
    }

    /** A two-byte field whose first byte is masked by [highMask]. */
    private fun readField(data: ByteReader, highMask: Int) = ((data.readUnsignedByte() and highMask) shl 8) or data.readUnsignedByte()
}
