package com.lanmevan.app

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Asks the receiver for a new GGA output rate (1 Hz or every 5 s), then watches the
 * real GGA arrivals to see whether their spacing actually changed.
 *
 * The status goes to SENT once the request was written, to CONFIRMED when the last
 * two arrival gaps fall inside the expected window, and to UNCONFIRMED when the
 * deadline passes without that happening.
 */
internal suspend fun SurveyViewModel.applyGgaRate(oneHz: Boolean, delayMs: Long) {
    val label = if (oneHz) "1 Hz" else "5 s"
    if (delayMs > 0) delay(delayMs)
    // Rate code passed to the receiver for the selected output rate.
    val rate = if (oneHz) 9 else 11
    // Taken before the write, so arrivals still spaced at the old rate are filtered out below, and
    // the deadline counts from the request.
    val before = System.currentTimeMillis()
    if (!receiver.requestGgaRate(rate)) return   // not sent (write failed) -> status is left unchanged
    _ggaRateStatus.value = SurveyViewModel.GgaRateStatus(SurveyViewModel.GgaRateState.SENT, label)

    // Detect from real arrivals: only GGAs received after the request count, and the
    // last two gaps between them must lie in the window expected for the new rate.
    // The slower rate gets a longer deadline so enough arrivals can be seen.
    val okGap: LongRange = if (oneHz) 700L..1500L else 3500L..6500L
    val deadlineAt = before + if (oneHz) 20_000L else 40_000L
    while (System.currentTimeMillis() < deadlineAt) {
        delay(500)
        val arrivals = receiver.streamRates.stats.value.recentGgaArrivals
            .filter { it > before }
        // Needs three arrivals for two gaps. With fewer, takeLast(2) could be empty, and all() on
        // an empty list is true, which would confirm falsely.
        if (arrivals.size >= 3) {
            val gaps = arrivals.zipWithNext { a, b -> b - a }
            // Example for 1 Hz: arrivals 1000, 2000, 3010 give gaps 1000 and 1010, both in
            // 700..1500, so the rate is confirmed.
            if (gaps.takeLast(2).all { it in okGap }) {
                _ggaRateStatus.value = SurveyViewModel.GgaRateStatus(SurveyViewModel.GgaRateState.CONFIRMED, label)
                Log.i("LanmeVan-Bridge", "GGA output rate confirmed from arrivals: $label")
                return
            }
        }
    }
    // Reached without a final check once the deadline passes. Polling is every 500 ms.
    _ggaRateStatus.value = SurveyViewModel.GgaRateStatus(SurveyViewModel.GgaRateState.UNCONFIRMED, label)
    Log.w("LanmeVan-Bridge", "GGA output rate $label was requested but the arrival spacing did not change")
}
