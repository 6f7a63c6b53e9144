package com.lanmevan.app.chc

/**
 * Parses battery percentages out of CHC business-block payloads.
 */
interface BatteryDecoder {
    /**
     * Returns a BatteryStatus from a CHC business-block payload.
     * Returns null if this decoder does not recognise the block ID or
     * if the payload is insufficient.
     */
    fun decode(blockId: Int, block: ByteArray): BatteryStatus?
}
