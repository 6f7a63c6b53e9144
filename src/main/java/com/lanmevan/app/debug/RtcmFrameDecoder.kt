package com.lanmevan.app.debug

/**
 * RtcmFrameDecoder.
 *
 * Parses RTCM3 frames from a raw byte stream using the standard framing:
 * preamble 0xD3, 10-bit big-endian payload length, the message number packed
 * into the first 12 payload bits, and a trailing CRC-24Q over header+payload.
 * A frame is counted as valid only when that CRC-24Q verifies. False D3 bytes
 * inside real binary data will not produce a valid frame unless they line up
 * with a genuine length+CRC.
 *
 * Accumulates across chunks. Caps its re-scan buffer so long sessions cannot
 * grow it unbounded.
 */
class RtcmFrameDecoder {

    var validFrameCount = 0
        private set
    var invalidFrameCount = 0
        private set
    var lastMessageType: Int? = null
        private set
    var lastValidFrameAt: Long? = null
        private set

    private val typeCounts = sortedMapOf<Int, Int>()
    val messageTypeCounts: Map<Int, Int> get() = LinkedHashMap(typeCounts)

    private var buf = ByteArray(0)

    fun feed(chunk: ByteArray) {
        // Trimming keeps the last 4096 bytes, and the largest frame is 3 + 1023 + 3 = 1029 bytes,
        // so a frame still arriving at the tail survives.
        buf += chunk
        // Keep memory bounded: if nothing ever validates, just discard early
        // bytes rather than growing without limit.
        if (buf.size > MAX_BUFFER) buf = buf.copyOfRange(buf.size - 4096, buf.size)

        while (true) {
            // sync on preamble
            var start = -1
            for (i in buf.indices) {
                if ((buf[i].toInt() and 0xFF) == PREAMBLE) { start = i; break }
            }
            if (start < 0) { buf = ByteArray(0); return }

            // need 3-byte header to learn the length
            if (start + HEADER_BYTES > buf.size) { buf = buf.copyOfRange(start, buf.size); return }
            // Only the low 2 bits of byte 1 belong to the length, so len is 0 to 1023 and the
            // upper 6 bits are ignored.
            val len = ((buf[start + 1].toInt() and 0x03) shl 8) or (buf[start + 2].toInt() and 0xFF)
            // For example, len 19 gives a 25-byte frame: 3 header, 19 payload and 3 CRC bytes.
            val frameEnd = start + HEADER_BYTES + len + CRC_BYTES
            // The frame is not complete yet, so keep it from the preamble onward and wait for the
            // next chunk.
            if (frameEnd > buf.size) { buf = buf.copyOfRange(start, buf.size); return }

            // CRC-24Q over header + payload
            val crcOverhead = HEADER_BYTES
            // The CRC covers the preamble and length bytes as well as the payload.
            val calc = crc24q(buf, start, HEADER_BYTES + len)
            val stored = ((buf[start + crcOverhead + len].toInt() and 0xFF) shl 16) or
                ((buf[start + crcOverhead + len + 1].toInt() and 0xFF) shl 8) or
                (buf[start + crcOverhead + len + 2].toInt() and 0xFF)

            if (calc == stored) {
                validFrameCount++
                lastValidFrameAt = System.currentTimeMillis()
                // The type is the first 12 payload bits, e.g. bytes 0x3E 0xD0 give 0x3ED = 1005.
                val type = if (len >= 2) {
                    val b2 = buf[start + HEADER_BYTES].toInt() and 0xFF
                    val b3 = buf[start + HEADER_BYTES + 1].toInt() and 0xFF
                    (b2 shl 4) or (b3 shr 4)
                } else null
                lastMessageType = type
                if (type != null) typeCounts.merge(type, 1, Int::plus)
                if (frameEnd >= buf.size) { buf = ByteArray(0); return }
                buf = buf.copyOfRange(frameEnd, buf.size)
            } else {
                // Skip only this preamble byte, so a real frame starting inside the rejected one
                // is still found.
                invalidFrameCount++
                buf = buf.copyOfRange(start + 1, buf.size)
            }
        }
    }

    companion object {
        private const val PREAMBLE = 0xD3
        private const val HEADER_BYTES = 3
        private const val CRC_BYTES = 3
        private const val MAX_BUFFER = 8 * 1024

        /** CRC-24Q (polynomial 0x1864CFB), init 0. */
        internal fun crc24q(data: ByteArray, offset: Int, length: Int): Int {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor ((data[offset + i].toInt() and 0xFF) shl 16)
                repeat(8) {
                    crc = crc shl 1
                    if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
                }
            }
            return crc and 0xFFFFFF
        }
    }
}
