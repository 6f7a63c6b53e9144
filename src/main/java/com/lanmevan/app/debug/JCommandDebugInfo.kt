/*
 * Bundles one command's debug capture: sent bytes, baseline and received byte windows with their
 * durations, optional segmented streams, and a completion flag.
 */
package com.lanmevan.app.debug

data class JCommandDebugInfo(
    val command: String,
    val txBytes: ByteArray,
    val txAt: Long?,
    val baselineBytes: ByteArray,
    val baselineWindowMs: Long,
    val rxBytes: ByteArray,
    val rxWindowMs: Long,
    val complete: Boolean,
    val baselineSegmented: SegmentedStream?,
    val rxSegmented: SegmentedStream?,
)
