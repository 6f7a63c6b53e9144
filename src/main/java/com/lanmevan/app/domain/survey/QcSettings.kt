package com.lanmevan.app.domain.survey

/**
 * User-configurable QC thresholds for the field record.
 *
 * @param minSolution the minimum acceptable solution, compared by [Solution.rank].
 * @param minSatellites minimum satellites in use.
 * @param maxHdop maximum horizontal dilution of precision.
 * @param maxCorrectionAgeSec maximum differential correction age (seconds);
 *   only checked when [Solution.isDifferential].
 * @param minObservationSec minimum observation averaging time.
 * @param stabilityToleranceM maximum position spread (metres) over the active
 *   observation, or `null` to disable the stability check.
 * @param blockOnFail whether a `FAIL` should block saving.
 */
data class QcSettings(
    val minSolution: Solution = Solution.RTK_FIXED,
    val minSatellites: Int = 5,
    val maxHdop: Double = 2.0,
    val maxCorrectionAgeSec: Double = 5.0,
    val minObservationSec: Int = 1,
    val stabilityToleranceM: Double? = null,
    val blockOnFail: Boolean = true,
)
