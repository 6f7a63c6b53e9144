/*
 * Turns one position, the project's QC settings, a clock, a DOP sample and a GST/precision pair
 * into a single SurveyLive snapshot. A call gates the position by freshness first, then refreshes
 * its VDOP, PDOP and RMS fields from whichever sources are still fresh, and then derives the
 * solution and runs QC on the result. The builder holds no state, so callers may create one per
 * emission.
 */
package com.lanmevan.app

import com.lanmevan.app.chc.ChcPrecision
import com.lanmevan.app.domain.survey.QcEvaluator
import com.lanmevan.app.domain.survey.QcInput
import com.lanmevan.app.domain.survey.QcSettings
import com.lanmevan.app.domain.survey.toSolution
import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.nmea.GstSample
import com.lanmevan.app.nmea.PositionFreshness
import com.lanmevan.app.nmea.PositionFreshnessRules
import com.lanmevan.app.nmea.PrecisionRules

/**
 * Builds the live survey state. The position is kept only while its freshness is LIVE or AGING;
 * DOP and uncertainty values are attached only when they are fresh against the current clock,
 * preferring the receiver's own precision data over the generic GST/DOP samples.
 */
internal class SurveyLiveBuilder {
    fun build(
        inputPosition: LivePosition?,
        settings: QcSettings,
        nmeaClockMs: Long,
        inputSample: SurveyViewModel.DopSample?,
        pair: Pair<GstSample?, ChcPrecision>,
    ): SurveyLive {
        var position = inputPosition
        var sample = inputSample
        // Freshness is judged on the ungated input; a null position passes a null fix and time and
        // still yields a status.
        val status = PositionFreshnessRules.evaluate(position?.fix, position?.fixAt, null, nmeaClockMs)
        // Any freshness other than LIVE or AGING drops the position, which also skips the
        // enrichment and QC below.
        if (position != null && status.freshness !in listOf(PositionFreshness.LIVE, PositionFreshness.AGING)) position = null
        if (position != null) {
            // Samples are aged against the later of the two clocks, so a lagging NMEA clock cannot
            // make an old sample look fresh.
            val appClockMs = maxOf(nmeaClockMs, System.currentTimeMillis())
            if (sample != null && !PrecisionRules.fresh(sample.at, appClockMs)) sample = null
            val genericUncertainty = PrecisionRules.currentGst(pair.first, position.fix, appClockMs)
            val matchedDop = pair.second.dop?.takeIf { PrecisionRules.fresh(it.at, appClockMs) }
            // Receiver uncertainty is ignored for an INVALID or UNKNOWN fix quality, leaving the
            // GST-derived value to fill hrmsM and vrmsM.
            val uncertainty = pair.second.uncertainty?.takeIf {
                position.fix.fixQuality !in setOf(FixQuality.INVALID, FixQuality.UNKNOWN) &&
                    PrecisionRules.fresh(it.at, appClockMs)
            }
            // Each field prefers the receiver's own value and falls back to the generic sample; if
            // both are absent, the field is null.
            position = position.copy(
                vdop = matchedDop?.vdop ?: sample?.vdop,
                pdop = matchedDop?.pdop ?: sample?.pdop,
                hrmsM = uncertainty?.hrmsM ?: genericUncertainty?.hrmsM,
                vrmsM = uncertainty?.vrmsM ?: genericUncertainty?.vrmsM,
            )
        }
        // The solution is null whenever the position was gated out, and QC below runs only with
        // both a position and a solution.
        val solution = position?.fix?.fixQuality?.toSolution()
        // An AGING position is still evaluated by QC, but with positionLive false.
        val isLive = status.freshness == PositionFreshness.LIVE
        val qc = if (position != null && solution != null) {
            QcEvaluator.evaluate(
                QcInput(
                    solution,
                    position.fix.satellitesUsed,
                    position.fix.hdop,
                    position.fix.ageOfDiffCorrSeconds,
                    isLive,
                ),
                settings,
            )
        } else null
        return SurveyLive(
            solution,
            // Without a gated position the freshness reads NO_DATA and no age is reported.
            if (position == null) PositionFreshness.NO_DATA else status.freshness,
            if (position == null) null else status.ageMs,
            position,
            qc,
        )
    }
}
