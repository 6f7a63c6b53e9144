package com.lanmevan.app.bluetooth

/** Aggregate CHC-framing counters. */
data class ChcStats(
    val framesIn: Int = 0,
    val badTrailers: Int = 0,
    val packetsIn: Int = 0,
    val blockIdCounts: Map<Int, Int> = emptyMap(),
    val lastPacketAt: Long? = null,
    val framesOut: Int = 0,
    val lastFrameOutAt: Long? = null,
)
