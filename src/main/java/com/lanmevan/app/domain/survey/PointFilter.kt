/*
 * Each preset pairs a display label with a predicate on a PointRow's solution, QC level or check
 * verdict, used to narrow the point list.
 */
package com.lanmevan.app.domain.survey

/** List filter presets. */
enum class PointFilter(val label: String) {
    ALL("All"),
    FIXED("RTK FIX"),
    NOT_FIXED("Not FIX"),
    QC_FAIL("QC FAIL"),
    CHECK_REQUIRED("Check required"),
    NOT_CHECKED("Not checked"),
    ;

    fun accepts(p: PointRow): Boolean = when (this) {
        ALL -> true
        FIXED -> p.solution == Solution.RTK_FIXED
        // Any solution other than RTK_FIXED passes here, so FIXED and NOT_FIXED split every row
        // between them.
        NOT_FIXED -> p.solution != Solution.RTK_FIXED
        QC_FAIL -> p.qc == QcLevel.FAIL
        CHECK_REQUIRED -> p.check == CheckVerdict.CHECK
        NOT_CHECKED -> p.check == null
    }
}
