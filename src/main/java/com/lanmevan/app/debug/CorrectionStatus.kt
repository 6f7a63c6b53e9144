/*
 * Classifies correction state from the latest GGA fix and NTRIP info. USED needs a differential
 * fix quality and a correction age under 10 s. Otherwise RECEIVING means RTCM arrived within the
 * last 5 s, and anything else is UNKNOWN.
 */
package com.lanmevan.app.debug

import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.nmea.GgaFix

private val DIFFERENTIAL_FIX_QUALITIES = setOf(
    FixQuality.DGPS_FIX,
    FixQuality.RTK_FIXED,
    FixQuality.RTK_FLOAT
)
private const val RECEIVER_AGE_THRESHOLD_SEC = 10.0
private const val RTCM_STALE_MS = 5000L

fun computeCorrectionStatus(fix: GgaFix?, ntrip: NtripDebugInfo, nowMs: Long): ReceiverCorrectionStatus {
    val qualityIsDifferential = fix?.fixQuality in DIFFERENTIAL_FIX_QUALITIES
    // A null fix or null age counts as not fresh, so a null fix can never yield USED.
    val ageIsFresh = fix?.ageOfDiffCorrSeconds != null && fix.ageOfDiffCorrSeconds < RECEIVER_AGE_THRESHOLD_SEC
    // For example, lastRtcmAt 10000 is fresh at 14000 but not at 15000; a null lastRtcmAt gives
    // false.
    val rtcmFresh = ntrip.lastRtcmAt?.let { nowMs - it < RTCM_STALE_MS } == true
    return when {
        ageIsFresh && qualityIsDifferential -> ReceiverCorrectionStatus.USED
        rtcmFresh -> ReceiverCorrectionStatus.RECEIVING
        else -> ReceiverCorrectionStatus.UNKNOWN
    }
}
