/*
 * Averages GNSS fixes over a timed observation window into one Observation. It polls the engine's
 * latest fix every 100 ms, adds at most one fresh epoch per poll to an accumulator, and publishes
 * progress to the capture state. The run ends with null, setting observationLostSignal, once
 * observationCurrent rejects the generation read at the start.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.survey.Epoch
import com.lanmevan.app.domain.survey.Observation
import com.lanmevan.app.domain.survey.ObservationAccumulator
import com.lanmevan.app.domain.survey.ellipsoidalHeight
import com.lanmevan.app.domain.survey.toSolution

import kotlinx.coroutines.delay

class ObservationSampler(
    private val durationSec: Int,
    private val viewModel: WorkspaceViewModel,
) {
    suspend operator fun invoke(): Observation? {
        val accumulator = ObservationAccumulator()
        // Window length in ms is at least 1 s: a durationSec of 0 or less gives 1000, and 30 gives
        // 30000.
        val total = durationSec.coerceAtLeast(1) * 1000L
        val startedAt = System.currentTimeMillis()
        // Read once, then checked in every sample and after each poll, so a run started under an
        // older generation stops contributing.
        val generation = viewModel.engine.observationGeneration
        var lastSampleAt: Long? = null
        // Adds the latest fix as an epoch unless it was already taken or is older than 2.5 s.
        fun sample() {
            if (!viewModel.observationCurrent(generation)) return
            val seenAt = viewModel.engine.lastFixAt.value ?: return
            val fix = viewModel.engine.latestFix.value ?: return
            if (seenAt == lastSampleAt) return
            if (System.currentTimeMillis() - seenAt > 2_500L) return
            accumulator.add(
                Epoch(
                    latDeg = fix.latitude ?: return,
                    lonDeg = fix.longitude ?: return,
                    ellipsoidalHeightM = fix.ellipsoidalHeight() ?: return,
                    solution = fix.fixQuality.toSolution(),
                    satellites = fix.satellitesUsed,
                    hdop = fix.hdop,
                    vdop = viewModel.engine.latestDop.value
                        ?.takeIf { System.currentTimeMillis() - it.at < 5_000L }
                        ?.vdop,
                    correctionAgeSec = fix.ageOfDiffCorrSeconds,
                    referenceStationId = fix.diffReferenceStationId,
                    timestamp = seenAt,
                    rawGga = fix.raw,
                ),
            )
            lastSampleAt = seenAt
        }
        sample()
        while (true) {
            val elapsed = System.currentTimeMillis() - startedAt
            viewModel._capture.value = CaptureUi.Observing(elapsed, total, accumulator.count)
            // A window of 1 s or less finishes as soon as one epoch exists, without waiting out
            // the time.
            if (durationSec <= 1 && accumulator.count >= 1) break
            // Otherwise the loop stops at the window end once an epoch exists, or 8 s past it
            // regardless. With total 30000 and no epochs, it gives up after 38000 ms.
            if ((elapsed >= total && accumulator.count >= 1) || elapsed > total + 8_000L) break
            delay(100)
            sample()
            // This check runs after each sample, so a generation change during the 100 ms wait
            // ends the run without producing a result.
            if (!viewModel.observationCurrent(generation)) {
                viewModel.observationLostSignal = true
                return null
            }
        }
        if (!viewModel.observationCurrent(generation)) {
            viewModel.observationLostSignal = true
            return null
        }
        return accumulator.result()
    }
}
