package com.lanmevan.app.chc

/**
 * Stream-based CHC TCP protocol decoder.
 *
 * Frame (5B head + payload + 2B trailer):
 *   Head: 24 24 [flag] [seq] [len]
 *   Payload: len bytes of business packet data.
 *   Trailer: 0D 0A
 *
 * Business packet layout:
 *   [magic: 04 11] ... [body_len:u16be at offset 11]
 *   blocks from offset 13: [ID:u16be][LEN:u16be][DATA...]
 *
 * A business packet may span frames: a frame whose payload is 250 bytes or more
 * is followed by further frames of the same packet. Payloads are reassembled and
 * the packet is decoded once a frame with a shorter payload arrives.
 *
 * Block LEN is the number of DATA bytes after the 4-byte (ID+LEN) header.
 */
class ChcFrameDecoder {

    /**
     * Only frames with a valid 0D 0A trailer are recorded, so trailerOk is always true.
     */
    data class Frame(
        val flag: Int,
        val seq: Int,
        val payloadLength: Int,
        val totalLength: Int,
        val timestamp: Long,
        val trailerOk: Boolean,
    )

    /**
     * magicOk is informational: blocks are walked and reported even when the magic does not match.
     */
    data class BusinessPacket(
        val magicOk: Boolean,
        val bodyLength: Int,
        val blockIds: List<Int>,
        val totalLength: Int,
        val timestamp: Long,
    )

    companion object {
        private const val RECENT_CAPACITY = 60
        private const val MAX_BUFFER = 16 * 1024
    }

    private var buffer = ByteArray(0)
    private var assembling = ByteArray(0)

    private val _recentFrames = ArrayDeque<Frame>()
    val recentFrames: List<Frame> get() = _recentFrames.toList()

    var frameCount: Int = 0; private set
    var packetCount: Int = 0; private set
    var badTrailerCount: Int = 0; private set
    var lastPacket: BusinessPacket? = null; private set

    private val _blockIdCounts = LinkedHashMap<Int, Int>()
    val blockIdCounts: Map<Int, Int> get() = LinkedHashMap(_blockIdCounts)

    /**
     * Optional sink for each reassembled business-block payload. The callback receives the
     * block ID and a copy of the block's DATA bytes (payload after the 4-byte ID+LEN header).
     * Exceptions thrown by the callback are isolated — decode stats are never harmed.
     */
    var onBlock: ((blockId: Int, data: ByteArray) -> Unit)? = null

    fun feed(chunk: ByteArray, timestamp: Long) {
        buffer += chunk
        // Over 16 KiB, only the newest 8 KiB are kept, and any half-assembled frame is lost.
        if (buffer.size > MAX_BUFFER) {
            buffer = buffer.copyOfRange(buffer.size - MAX_BUFFER / 2, buffer.size)
        }
        while (true) {
            val fi = findSync(0)
            if (fi < 0) {
                // Keep the last byte, since it may be the first 0x24 of a sync pair split across
                // chunks.
                buffer = if (buffer.isNotEmpty()) {
                    buffer.copyOfRange(buffer.size - 1, buffer.size)
                } else {
                    buffer
                }
                return
            }
            val payStart = fi + 5
            if (payStart > buffer.size) {
                buffer = buffer.copyOfRange(fi, buffer.size)
                return
            }
            val flag = readUnsignedByte(fi + 2)
            val seq = readUnsignedByte(fi + 3)
            val payloadLen = readUnsignedByte(fi + 4)
            // Head 5 + payload + trailer 2, e.g. payload 20 gives a 27-byte frame.
            val totalLen = payloadLen + 7
            if (fi + totalLen > buffer.size) {
                buffer = buffer.copyOfRange(fi, buffer.size)
                return
            }
            val payEnd = payStart + payloadLen
            val hasFullTrailer = (readUnsignedByte(payEnd) == 0x0D &&
                readUnsignedByte(payEnd + 1) == 0x0A)
            // Skip only this sync pair and rescan, so a real frame starting inside the rejected
            // bytes is still found.
            if (!hasFullTrailer) {
                badTrailerCount++
                buffer = buffer.copyOfRange(fi + 2, buffer.size)
                continue
            }

            frameCount++
            _recentFrames.addLast(Frame(
                flag = flag,
                seq = seq,
                payloadLength = payloadLen,
                totalLength = totalLen,
                timestamp = timestamp,
                trailerOk = true,
            ))
            while (_recentFrames.size > RECENT_CAPACITY) _recentFrames.removeFirst()

            assembling += buffer.copyOfRange(payStart, payEnd)
            // A full-size payload (250 to 255) means the packet continues in the next frame.
            if (payloadLen < 250) finishPacket(timestamp)

            // Also drops any junk that came before the sync.
            buffer = buffer.copyOfRange(fi + totalLen, buffer.size)
        }
    }

    private fun finishPacket(timestamp: Long) {
        val body = assembling
        // Reset before parsing so a rejected short packet never leaks into the next one.
        assembling = ByteArray(0)
        // The header needs bytes up to offset 12; shorter packets are dropped without being
        // counted.
        if (body.size < 7 + 6) return
        packetCount++
        val magicOk = (body[0].toInt() and 0xFF) == 0x04 && (body[1].toInt() and 0xFF) == 0x11
        val bodyLen = ((body[11].toInt() and 0xFF) shl 8) or (body[12].toInt() and 0xFF)
        val blockIds = mutableListOf<Int>()
        var offset = 7 + 6
        // Clamped so that a body_len larger than the received bytes cannot read past the end.
        val end = minOf(13 + bodyLen, body.size)
        while (offset + 4 <= end) {
            val id = ((body[offset].toInt() and 0xFF) shl 8) or (body[offset + 1].toInt() and 0xFF)
            val blockLen = ((body[offset + 2].toInt() and 0xFF) shl 8) or (body[offset + 3].toInt() and 0xFF)
            blockIds.add(id)
            // Hand each block's DATA to the sink. DATA starts after the 4-byte
            // ID(2)+LEN(2) header and is blockLen bytes long. Per-block isolation so a
            // bad block can't derail counting or the remaining blocks.
            onBlock?.let { sink ->
                val dataStart = offset + 4
                val dataEnd = dataStart + blockLen
                // A block whose DATA runs past the packet is not delivered, but its ID is still
                // listed and counted.
                if (dataEnd <= body.size) {
                    runCatching { sink(id, body.copyOfRange(dataStart, dataEnd)) }
                }
            }
            _blockIdCounts.merge(id, 1, Int::plus)
            offset += 4 + blockLen
            // A zero-length block ends the walk, so later blocks in the packet are not read.
            if (blockLen <= 0) break
        }
        lastPacket = BusinessPacket(magicOk, bodyLen, blockIds, body.size, timestamp)
    }

    private fun readUnsignedByte(index: Int): Int = buffer[index].toInt() and 0xFF

    private fun findSync(start: Int): Int {
        var i = start
        while (i + 1 < buffer.size) {
            if (readUnsignedByte(i) == 0x24 && readUnsignedByte(i + 1) == 0x24) return i
            i++
        }
        return -1
    }
}
