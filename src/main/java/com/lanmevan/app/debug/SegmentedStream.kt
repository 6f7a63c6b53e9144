package com.lanmevan.app.debug

/** A raw byte stream split into NMEA, J-response and CHC parts plus the unclassified rest. */
data class SegmentedStream(
    val nmeaSentences: List<String>,
    val nmeaBytes: Int,
    val jResponseLines: List<String>,
    val jResponseBytes: Int,
    val chcFrames: List<String>,
    val chcBytes: Int,
    /** Bytes not matched by any of the classified parts. */
    val unclassified: ByteArray,
    /** Printable runs of [unclassified]. */
    val printableRuns: List<String>,
)
