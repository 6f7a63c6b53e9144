package com.lanmevan.app.domain.survey

/**
 * The live signals the evaluator inspects.
 *
 * [hdop] / [correctionAgeSec] are nullable: `null` means the receiver did not
 * report that value, which yields a **warning**. Only a value that is present
 * *and* out of range fails.
 *
 * [spreadM] is the position spread over the active observation; it is only
 * consulted when [QcSettings.stabilityToleranceM] is non-null.
 */
data class QcInput(
    val solution: Solution,
    val satellites: Int,
    val hdop: Double?,
    val correctionAgeSec: Double?,
    /** True when the receiver currently supplies a position. */
    val positionLive: Boolean,
    val spreadM: Double? = null,
)
