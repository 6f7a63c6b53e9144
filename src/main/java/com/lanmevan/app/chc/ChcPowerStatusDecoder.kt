package com.lanmevan.app.chc

import java.nio.ByteBuffer

/**
 * Decodes CHC TMS-Block 0x0304 battery-percentage fields.
 *
 *   Block 0x0304 data layout (big-endian IEEE-754 float):
 *     offset [4..7]:  battery 1 percent  (Int = round(f)  when 0 <= f <= 100)
 *     offset [8..11]: battery 2 percent  (Int = round(f)  when 0 <= f <= 100)
 *
 * Only block 0x0304 is recognised; all other block IDs return null.
 */
object ChcPowerStatusDecoder : BatteryDecoder {

    /**
     * Decodes a CHC business-block payload.
     *
     * @param blockId 16-bit business block ID (e.g. 0x0304)
     * @param block   Raw block DATA bytes (payload after the ID+LEN header).
     * @return BatteryStatus if this is block 0x0304 and bytes are sufficient,
     *         null otherwise.
     */
    override fun decode(blockId: Int, block: ByteArray): BatteryStatus? {
        // Eight bytes cover battery 1 only; battery 2 needs 12 and is otherwise null.
        if (blockId != 0x0304 || block.size < 8) return null

        val battery1 = readPercent(block, offset = 4)
        val battery2 = readPercent(block, offset = 8)

        return BatteryStatus(
            battery1Percent = battery1,
            battery2Percent = battery2,
        )
    }

    private fun readPercent(data: ByteArray, offset: Int): Int? {
        if (data.size < offset + 4) return null
        // ByteBuffer defaults to big-endian, e.g. 42 48 00 00 reads as 50.0.
        val f = ByteBuffer.wrap(data, offset, 4)
            .float
        // Guard: valid percentage is 0.0 .. 100.0
        return if (!f.isInfinite() && !f.isNaN() && f in 0f..100f) {
            // Half rounds up, so 42.5 gives 43.
            Math.round(f)
        } else {
            null
        }
    }
}
