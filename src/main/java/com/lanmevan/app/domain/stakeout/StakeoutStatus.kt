package com.lanmevan.app.domain.stakeout

data class StakeoutStatus(
    val withinTolerance: Boolean,
    val withinHorizontal: Boolean,
    val withinVertical: Boolean?,
    val qcOk: Boolean,
    val checks: List<StakeoutCheck>,
    val qcFailures: List<String>
) {
    /** A target is only "reached" when horizontal coordinates match AND the QC gate passes. */
    val reached: Boolean get() = withinHorizontal && qcOk

    /** Coordinates match but the QC gate blocks it. */
    val blockedByQc: Boolean get() = withinTolerance && !qcOk
    /**
     * Measuring depends on the QC gate alone, so it is allowed even when the target is out of
     * tolerance.
     */
    val canMeasure: Boolean get() = qcOk
}
