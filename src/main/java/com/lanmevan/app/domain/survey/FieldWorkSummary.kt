package com.lanmevan.app.domain.survey

/** Field-work status counts for a project. `notChecked = points − points with a latest verdict`. */
data class FieldWorkSummary(
    val points: Int,
    /** Points whose latest check passed. */
    val verified: Int,
    /** Points whose latest check flagged a quality problem. */
    val checkRequired: Int,
    /** Points whose own QC verdict is FAIL. */
    val qcFailed: Int,
    /** Points with no latest verdict. */
    val notChecked: Int,
)
