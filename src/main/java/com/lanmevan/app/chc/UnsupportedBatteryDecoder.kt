/*
 * A BatteryDecoder that never decodes: every block id gives a null status.
 */
package com.lanmevan.app.chc

object UnsupportedBatteryDecoder : BatteryDecoder {
    override fun decode(blockId: Int, block: ByteArray): BatteryStatus? = null
}
