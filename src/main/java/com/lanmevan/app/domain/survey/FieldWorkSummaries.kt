package com.lanmevan.app.domain.survey

/**
 * Assembles a [FieldWorkSummary].
 *
 * Pure. The counting rules:
 *
 *  - a **verified** point is one whose **latest** verdict is [CheckVerdict.PASS];
 *  - a point **requires check** when its latest verdict is [CheckVerdict.CHECK];
 *  - a point **fails QC** when its recorded QC verdict is `FAIL`;
 *  - a point is **not checked** when it has no latest verdict.
 *
 * Verdicts for ids that are not in `pointQc` are ignored.
 */
object FieldWorkSummaries {

    /**
     * @param pointQc QC verdict by point id; only `"FAIL"` counts as a failed QC.
     * @param latestVerdict the **latest** verdict by point id.
     */
    fun of(
        pointQc: Map<Long, String?>,
        latestVerdict: Map<Long, CheckVerdict>,
    ): FieldWorkSummary {
        // Drop verdicts for ids not in pointQc so notChecked stays non-negative: 3 points, with
        // verdicts for 2 of them plus 1 stray id, gives notChecked 1.
        val latest = latestVerdict.filterKeys { it in pointQc }

        val verified = latest.values.count { it == CheckVerdict.PASS }
        val checkRequired = latest.values.count { it == CheckVerdict.CHECK }
        // This count ignores verdicts, so a point may be counted here and also in verified; a null
        // verdict never counts.
        val qcFailed = pointQc.values.count { it == "FAIL" }
        val notChecked = pointQc.size - latest.size

        return FieldWorkSummary(
            points = pointQc.size,
            verified = verified,
            checkRequired = checkRequired,
            qcFailed = qcFailed,
            notChecked = notChecked,
        )
    }
}
