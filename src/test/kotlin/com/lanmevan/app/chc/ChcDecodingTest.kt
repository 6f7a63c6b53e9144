/*
 * Checks the receiver's binary link decoding. A packet framed by ChcTransport is split across two
 * feeds and must reassemble into one packet whose blocks update DOP and battery state. RTCM frames
 * must come out only when they are complete and CRC-valid, with everything else counted as dropped
 * or invalid.
 */
package com.lanmevan.app.chc

import com.lanmevan.app.debug.RtcmFrameDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class ChcDecodingTest {

    /**
     * Each block is a 2-byte id, a 2-byte data length, then the data, all big-endian because that
     * is ByteBuffer's default order.
     */
    private fun block(id: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + data.size).putShort(id.toShort()).putShort(data.size.toShort()).put(data).array()

    private fun floats(vararg v: Float): ByteArray =
        ByteBuffer.allocate(4 * v.size).apply { v.forEach { putFloat(it) } }.array()

    @Test
    fun multiFrameBusinessPacketYieldsDopAndBatteryBlocks() {
        // The body is 20 + 16 + 264 = 300 bytes, so with the 13-byte header the packet is 313
        // bytes. The 260 zero bytes push it past a single frame.
        val body = block(1036, floats(1.8f, 0.9f, 1.5f, 0f)) +
            block(0x0304, floats(0f, 87.6f, 42.5f)) +
            block(0x0500, ByteArray(260))
        val header = ByteBuffer.allocate(13).put(byteArrayOf(0x04, 0x11, 0x00)).putInt(0).putInt(1)
            .putShort(body.size.toShort()).array()
        // Over 250 payload bytes, so the packet spans two frames and must be reassembled.
        val (frames, nextSeq) = ChcTransport.frame(header + body, startSeq = 250, flag = ChcTransport.FLAG_FROM_RECEIVER)
        assertEquals(2, frames.size)
        assertEquals(1, nextSeq)
        val stream = byteArrayOf(0x55, 0x0D) + frames[0] + frames[1]

        val decoder = ChcFrameDecoder()
        var precision = ChcPrecision()
        var battery: BatteryStatus? = null
        // Every decoded block goes to both decoders. The precision decoder folds it into the
        // running state, and the battery is replaced only when the power decoder returns a
        // non-null status.
        decoder.onBlock = { id, data ->
            precision = ChcPrecisionDecoder.update(precision, id, data, at = 1000L)
            ChcPowerStatusDecoder.decode(id, data)?.let { battery = it }
        }
        // Split mid-frame: the first feed leaves a partial frame buffered.
        decoder.feed(stream.copyOfRange(0, 100), 1L)
        assertEquals(0, decoder.packetCount)
        // The rest of the stream completes the first frame and carries the second, giving two
        // frames that join into one packet.
        decoder.feed(stream.copyOfRange(100, stream.size), 2L)

        assertEquals(2, decoder.frameCount)
        assertEquals(1, decoder.packetCount)
        assertEquals(listOf(1036, 0x0304, 0x0500), decoder.lastPacket!!.blockIds)
        assertTrue(decoder.lastPacket!!.magicOk)
        val dop = precision.dop!!
        assertEquals(1.8, dop.pdop!!, 1e-6)
        assertEquals(0.9, dop.hdop!!, 1e-6)
        assertEquals(1.5, dop.vdop!!, 1e-6)
        // The battery block's second and third floats are rounded: 87.6 becomes 88 and 42.5
        // becomes 43.
        assertEquals(BatteryStatus(88, 43), battery)
    }

    @Test
    fun batteryPercentOutsideRangeIsUnknownAndOtherBlocksIgnored() {
        // A percent of 101 is out of range and becomes null while the other value is kept. A
        // different block id gives no status at all.
        assertEquals(BatteryStatus(null, 50), ChcPowerStatusDecoder.decode(0x0304, floats(0f, 101f, 50f)))
        assertNull(ChcPowerStatusDecoder.decode(0x0305, floats(0f, 50f, 50f)))
    }

    // One RTCM 1005-numbered frame; the CRC-24Q was computed independently in Python.
    private val frame = "d300133ed00102030405060708090a0b0c0d0e0f101145139e"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun rtcmExtractorEmitsOnlyCompleteCrcValidFrames() {
        val x = RtcmMessageExtractor()
        // Two stray bytes plus a partial frame produce nothing yet; the partial frame stays
        // pending.
        assertEquals(0, x.feedFrames(byteArrayOf(1, 2) + frame.copyOfRange(0, 10)).size)
        val corrupt = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        // Completing the frame releases it. The copy with its last CRC byte altered is rejected,
        // so the stray bytes and the whole corrupt frame count as dropped, and nothing remains
        // pending.
        val out = x.feedFrames(frame.copyOfRange(10, frame.size) + corrupt)
        assertEquals(1, out.size)
        assertArrayEquals(frame, out[0])
        assertEquals(1, x.validMessages)
        assertEquals(1, x.invalidMessages)
        assertEquals(2L + corrupt.size, x.droppedBytes)
        assertEquals(0, x.pending)
    }

    @Test
    fun rtcmDecoderReadsMessageNumber() {
        val d = RtcmFrameDecoder()
        d.feed(frame)
        assertEquals(1, d.validFrameCount)
        assertEquals(1005, d.lastMessageType)
    }
}
