package com.lanmevan.app.domain.survey

/**
 * Whether a captured point should be accepted.
 */
sealed interface CaptureGate {
    /** No blocking/confirmation needed; save immediately. */
    data object Proceed : CaptureGate

    /** Save is disallowed (FAIL with blockOnFail). */
    data class Blocked(val result: QcResult) : CaptureGate

    /** Ask the user before saving. */
    data class Confirm(val solution: Solution, val result: QcResult, val strong: Boolean) : CaptureGate
}
