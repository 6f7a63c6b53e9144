package com.lanmevan.app.chc

/**
 * Pure logic for building + framing the NTRIP→receiver RTCM transport towards a CHCNAV receiver:
 * business packet carrying RTCM inside block id 5380, framed as 24 24 flag seq len [payload] 0D 0A,
 * split across frames of at most 250 bytes with a sequence number that wraps at 251.
 */
object ChcTransport {

    const val SYNC0 = 0x24
    const val SYNC1 = 0x24
    const val CMD_SET_DATA_OUTPUT = 0x000E    // 14

    // GGA output rate codes (payload of block 0x0408).
    const val BLOCK_OUTPUT_0404 = 0x0404      // 1028, value 4
    const val OUTPUT_0404_VALUE = 0x0004
    const val BLOCK_OUTPUT_GGA = 0x0408       // 1032, value = rate code
    const val GGA_RATE_1HZ = 9
    const val GGA_RATE_5S = 11

    // Read battery percent: CMD 11 (Get Device Info) + empty Get Power Status 0x0304.
    const val CMD_DEVICE_INFO = 0x000B
    const val BLOCK_POWER_STATUS = 0x0304     // 772, empty payload = query
    const val CMD_SEND_DIFF_DATA = 0x0032     // 50
    const val FLAG_FROM_RECEIVER = 0x00
    const val FLAG_TO_RECEIVER = 0x01

    const val BLOCK_CMD_ID = 0x0001           // 1, block payload = u16 command
    const val BLOCK_DIFF_DATA = 0x1504        // 5380, RTCM/differential payload block
    const val MAX_SEGMENT = 250
    const val SEQ_MODULO = 251                // seq counts frames sent, wraps at 251

    private const val BUSINESS_HEADER = 13    // ctrl(3) + u32 + u32 + body length(2)
    private const val BUSINESS_CRC = 4
    private const val BUSINESS_TRAILER = 2    // 09 24 at the end of the business packet

    /**
     * Big-endian; only the low 16 bits of v are written.
     */
    private fun u16be(v: Int) = byteArrayOf(((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte())

    private fun u32be(v: Int) = byteArrayOf(
        ((v ushr 24) and 0xFF).toByte(), ((v ushr 16) and 0xFF).toByte(),
        ((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte(),
    )

    /**
     * Block layout is u16 id, u16 payload length, then the payload. An empty payload gives a
     * 4-byte block.
     */
    private fun block(id: Int, payload: ByteArray) = u16be(id) + u16be(payload.size) + payload

    /** CMD_SEND_DIFF_DATA business packet: CMD block (0x0032) + diff-data block (5380, payload =
     *  length-u32 + raw RTCM). The whole RTCM buffer is carried in ONE block. */
    fun buildDiffDataBusinessPacket(rtcm: ByteArray): ByteArray {
        val body = block(BLOCK_CMD_ID, u16be(CMD_SEND_DIFF_DATA)) +
            block(BLOCK_DIFF_DATA, u32be(rtcm.size) + rtcm)
        // Layout is 13-byte header, body, 4 CRC bytes, then the 09 24 trailer. Example: 10 bytes
        // of RTCM give a body of 6 + 18 = 24, so the packet is 13 + 24 + 4 + 2 = 43 bytes.
        return ByteArray(BUSINESS_HEADER + body.size + BUSINESS_CRC + BUSINESS_TRAILER).also { p ->
            p[0] = 0x04; p[1] = 0x11; p[2] = 0x00                          // ctrl: 04 11 00
            // This packet puts 0 in the first u32, while the GGA-rate packet puts 14 there.
            u32be(0).copyInto(p, 3)
            u32be(1).copyInto(p, 7)
            u16be(body.size).copyInto(p, 11)                               // packet_len
            body.copyInto(p, 13)
            // [13+body] body CRC left zero, then the trailer
            p[13 + body.size + 4] = 0x09
            p[13 + body.size + 5] = 0x24
        }
    }

    /**
     * Wrap [businessPacket] into 0x24 0x24-framed units and split across frames of <= 250 bytes each.
     * Returns the frames in order and the NEXT sequence number to use. An empty packet still yields
     * one frame with an empty payload.
     */
    fun frame(businessPacket: ByteArray, startSeq: Int, flag: Int = FLAG_TO_RECEIVER): Pair<List<ByteArray>, Int> {
        val frames = mutableListOf<ByteArray>()
        // Reducing startSeq keeps seq below 251, so it fits in one byte.
        var seq = startSeq % SEQ_MODULO
        var off = 0
        // A do-while makes an empty packet still produce exactly one frame.
        do {
            val len = minOf(MAX_SEGMENT, businessPacket.size - off)
            // Each frame adds 7 bytes: 5 header bytes plus CR LF. Example: a 600-byte packet gives
            // frames carrying 250, 250 and 100 bytes.
            val frame = ByteArray(len + 7).also { f ->
                f[0] = SYNC0.toByte()
                f[1] = SYNC1.toByte()
                f[2] = flag.toByte()
                f[3] = seq.toByte()
                // len is at most 250, so it fits in a single byte.
                f[4] = len.toByte()
                businessPacket.copyInto(f, 5, off, off + len)
                f[5 + len] = 0x0D
                f[5 + len + 1] = 0x0A
            }
            frames += frame
            // Example: startSeq 250 with two frames uses seq 250, then 0, and returns 1.
            seq = (seq + 1) % SEQ_MODULO
            off += len
        } while (off < businessPacket.size)
        return frames to seq
    }

    /** SET-DATA-OUTPUT(14) business packet that sets block 0x0404=4 followed by
     *  0x0408=[rateCode] (GGA rate), two blocks in one command. CRCs are left zero. */
    fun buildSetGgaRatePacket(rateCode: Int): ByteArray {
        val body = block(BLOCK_CMD_ID, u16be(CMD_SET_DATA_OUTPUT)) +
            block(BLOCK_OUTPUT_0404, u16be(OUTPUT_0404_VALUE)) +
            block(BLOCK_OUTPUT_GGA, u16be(rateCode))
        return ByteArray(BUSINESS_HEADER + body.size + BUSINESS_CRC + BUSINESS_TRAILER).also { p ->
            p[0] = 0x04; p[1] = 0x11; p[2] = 0x00
            // Bytes 3..6 carry 14 here, matching CMD_SET_DATA_OUTPUT.
            u32be(14).copyInto(p, 3)
            u32be(1).copyInto(p, 7)
            u16be(body.size).copyInto(p, 11)
            body.copyInto(p, 13)
            p[13 + body.size + 4] = 0x09
            p[13 + body.size + 5] = 0x24
        }
    }

    /** Framed RTCM write units for [rtcm] (≤250 B each) in ONE business packet. */
    fun frameRtcm(rtcm: ByteArray, startSeq: Int): Pair<List<ByteArray>, Int> =
        frame(buildDiffDataBusinessPacket(rtcm), startSeq)

    /** GET-DEVICE-INFO + empty Get-Power-Status: the battery query. */
    fun buildBatteryQueryPacket(): ByteArray {
        val body = block(BLOCK_CMD_ID, u16be(CMD_DEVICE_INFO)) + block(BLOCK_POWER_STATUS, ByteArray(0))
        return ByteArray(BUSINESS_HEADER + body.size + BUSINESS_CRC + BUSINESS_TRAILER).also { p ->
            p[0] = 0x04; p[1] = 0x11; p[2] = 0x00
            // Bytes 3..6 stay zero in this packet.
            u32be(1).copyInto(p, 7)
            u16be(body.size).copyInto(p, 11)
            body.copyInto(p, 13)
            p[13 + body.size + 4] = 0x09
            p[13 + body.size + 5] = 0x24
        }
    }
}
