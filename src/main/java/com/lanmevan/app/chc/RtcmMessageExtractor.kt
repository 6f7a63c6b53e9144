package com.lanmevan.app.chc

import com.lanmevan.app.debug.RtcmFrameDecoder

/**
 * Accumulates a raw NTRIP TCP byte stream and emits only COMPLETE, CRC-verified RTCM v3 frames
 * (preamble 0xD3 + CRC-24Q). TCP chunk boundaries are arbitrary — a frame may be split across reads
 * or two frames may arrive in one read — so incomplete frames stay buffered until the rest arrives.
 * Bytes before a preamble are dropped and counted in [droppedBytes].
 */
class RtcmMessageExtractor {
    private var buffer = ByteArray(0)
    /** Bytes discarded while resynchronising (false preambles, bytes past a malformed frame). */
    var droppedBytes = 0L
        private set

    var validMessages = 0
        private set
    var invalidMessages = 0
        private set

    /** Feed one TCP read; returns the complete validated frames found in it, byte-exact, concatenated. */
    fun feed(chunk: ByteArray): ByteArray {
        val frames = feedFrames(chunk)
        val result = ByteArray(frames.sumOf { it.size })
        var offset = 0
        for (frame in frames) {
            frame.copyInto(result, offset)
            offset += frame.size
        }
        return result
    }

    /** Same loop, returns the complete validated frames NON-concatenated. The reserved header bits
     *  must be zero only when [strictHeader] is set. */
    fun feedFrames(chunk: ByteArray, strictHeader: Boolean = false): List<ByteArray> {
        buffer += chunk
        // The buffer is capped at 16 KiB. The newest bytes are kept and the oldest are counted as
        // dropped.
        if (buffer.size > MAX_BUFFER) {
            // Never grow without bound on unparseable bytes: keep the tail and count the rest as dropped.
            droppedBytes += (buffer.size - MAX_BUFFER).toLong()
            buffer = buffer.copyOfRange(buffer.size - MAX_BUFFER, buffer.size)
        }
        val frames = mutableListOf<ByteArray>()
        var i = 0
        // keepFrom marks the first byte not yet emitted or counted as dropped, so no byte is
        // counted twice.
        var keepFrom = 0
        while (true) {
            while (i < buffer.size && (buffer[i].toInt() and 0xFF) != PREAMBLE) i++
            if (i > keepFrom) droppedBytes += (i - keepFrom).toLong()
            keepFrom = i
            // Three header bytes are needed before the length can be read.
            if (i + 3 > buffer.size) break                      // header incomplete -> wait
            // Strict mode rejects a header whose reserved bits are set and resyncs past it.
            if (strictHeader && (buffer[i + 1].toInt() and 0xFC) != 0) {
                droppedBytes += 1; i++; keepFrom = i; continue
            }
            // Length is 10 bits: the low 2 bits of byte 1 plus byte 2, so at most 1023. Example:
            // 01 2C gives 300.
            val length = ((buffer[i + 1].toInt() and 0x03) shl 8) or (buffer[i + 2].toInt() and 0xFF)
            // A whole frame is 3 header bytes, the body, and 3 CRC bytes.
            if (i + 3 + length + 3 > buffer.size) break          // body + crc incomplete -> wait
            val crcPosition = i + 3 + length
            // The CRC covers the header and the body, not the CRC bytes themselves.
            val expected = RtcmFrameDecoder.crc24q(buffer, i, 3 + length)
            val actual = ((buffer[crcPosition].toInt() and 0xFF) shl 16) or
                ((buffer[crcPosition + 1].toInt() and 0xFF) shl 8) or
                (buffer[crcPosition + 2].toInt() and 0xFF)
            if (expected == actual) {
                val end = crcPosition + 3
                frames += buffer.copyOfRange(i, end)
                validMessages++
                i = end
                keepFrom = end
            } else {
                invalidMessages++
                droppedBytes++
                i++                                              // false preamble: resync byte by byte
                keepFrom = i
            }
        }
        // Keeping bytes from keepFrom lets a partial frame at the tail complete on the next feed.
        buffer = buffer.copyOfRange(keepFrom, buffer.size)
        return frames
    }

    /**
     * Number of bytes buffered and waiting for a complete frame.
     */
    val pending: Int get() = buffer.size

    companion object {
        private const val PREAMBLE = 0xD3
        private const val MAX_BUFFER = 16 * 1024
    }
}
