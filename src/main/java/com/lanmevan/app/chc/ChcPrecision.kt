package com.lanmevan.app.chc

/**
 * Snapshot of per-fix precision data decoded from the CHC stream.
 *
 * Fields are null when not available at last decode time.
 */
data class ChcPrecision(
    val dop: ChcDop? = null,
    val uncertainty: ChcUncertainty? = null,
    val uncertaintyEvidence: UncertaintyEvidence? = null,
)
