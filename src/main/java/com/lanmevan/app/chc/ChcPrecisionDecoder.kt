/*
 * Folds receiver blocks into an immutable ChcPrecision snapshot. update copies the previous
 * snapshot and replaces only the part that the block id selects. A block with id 1036 and exactly
 * 16 bytes fills DOP. A block with id 1072 fills uncertainty when it has at least 84 bytes, and it
 * always updates the evidence record. Any other block returns previous unchanged. Readings that
 * are negative or not finite become null.
 */
package com.lanmevan.app.chc

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ChcPrecisionDecoder {

    fun update(previous: ChcPrecision, id: Int, payload: ByteArray, at: Long): ChcPrecision =
        when {
            // DOP block: three big-endian floats
            id == 1036 && payload.size == 16 -> {
                // Reads in order from offset 0, so only the first 12 of the 16 bytes are used.
                val bb = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                previous.copy(
                    dop = ChcDop(
                        pdop = valid(bb.float.toDouble()),
                        hdop = valid(bb.float.toDouble()),
                        vdop = valid(bb.float.toDouble()),
                        at = at,
                    ),
                )
            }

            // Uncertainty block: RMS values read from a fixed prefix
            id == 1072 -> {
                val parsed =
                    if (payload.size >= 84) {
                        val bb = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                        // Reads by absolute offset: VRMS from bytes 52–59 and HRMS from bytes
                        // 60–67.
                        ChcUncertainty(
                            hrmsM = valid(bb.getDouble(60)),
                            vrmsM = valid(bb.getDouble(52)),
                            at = at,
                        )
                    } else null
                // The count also grows for rejected payloads, so a 40-byte block still adds one.
                val evidence = UncertaintyEvidence(
                    count = (previous.uncertaintyEvidence?.count ?: 0L) + 1L,
                    at = at,
                    bytes = payload.size,
                    result = if (parsed == null) "rejected: need at least 84 bytes" else "compatible prefix; HRMS valid=${parsed.hrmsM != null}; VRMS valid=${parsed.vrmsM != null}",
                )
                // A short payload keeps the earlier uncertainty instead of clearing it.
                previous.copy(uncertainty = parsed ?: previous.uncertainty, uncertaintyEvidence = evidence)
            }

            else -> previous
        }

    /**
     * For example, -1.0 or NaN gives null, while 0.0 is kept.
     */
    private fun valid(value: Double): Double? = value.takeIf { it >= 0.0 && it.isFinite() }
}
