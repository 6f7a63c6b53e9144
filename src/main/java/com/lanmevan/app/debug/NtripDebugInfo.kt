/*
 * Snapshot of RTCM counters: bytes received and forwarded with timestamps, valid and invalid frame
 * counts, and per-message-type tallies; every field defaults to zero, null or empty.
 */
package com.lanmevan.app.debug

data class NtripDebugInfo(
    val lastStatusLine: String? = null,
    val totalRtcmBytesReceived: Long = 0,
    val firstRtcmAt: Long? = null,
    val lastRtcmAt: Long? = null,
    val totalRtcmBytesForwarded: Long = 0,
    val lastForwardedAt: Long? = null,
    val validRtcmFrames: Int = 0,
    val invalidRtcmFrames: Int = 0,
    val lastRtcmMessageType: Int? = null,
    val rtcmTypeCounts: Map<Int, Int> = emptyMap(),
)
