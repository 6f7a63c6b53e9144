package com.lanmevan.app.domain.survey

/**
 * A QC outcome; severity ordering is `PASS < WARNING < FAIL`.
 */
enum class QcLevel(val label: String) {
    /**
     * The label opens QcResult.summary, ahead of any non-passing messages.
     */
    PASS("QC PASS"),
    WARNING("QC WARNING"),
    FAIL("QC FAIL"),
    ;
}
