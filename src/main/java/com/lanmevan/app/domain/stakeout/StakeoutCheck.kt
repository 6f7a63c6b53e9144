package com.lanmevan.app.domain.stakeout

/**
 * required and actual are display text only. ok is the result, and name is matched by the
 * evaluator to separate geometry gates from quality gates.
 */
data class StakeoutCheck(
    /** Short label of the check. */
    val name: String,
    /** Human-readable required value, e.g. "at least 6" or "at most 1.0". */
    val required: String,
    /** Human-readable actual value, e.g. "8" or "0.4". */
    val actual: String,
    val ok: Boolean,
)
