package com.lanmevan.app.debug

/** Stream-level statistics. */
data class RateStats(
    val rxBytesPerSec: Double = 0.0,
    val sentencesPerSec: Double = 0.0,
    val ggaHz: Double = 0.0,
    val chcPacketsPerSec: Double = 0.0,
    val lastRxAt: Long? = null,
    val lastGgaAt: Long? = null,
    val ggaCount: Int = 0,
    val ggaMinGapMs: Long? = null,
    val ggaMaxGapMs: Long? = null,
    val ggaMeanGapMs: Long? = null,
    val ggaGapsOver3s: Int = 0,
    val recentGgaGapsMs: List<Long> = emptyList(),
    val recentGgaArrivals: List<Long> = emptyList(),
    val droppedSentences: Int = 0,
    val nmeaChecksumFailures: Int = 0,
    val nonNmeaBytes: Long = 0,
)
