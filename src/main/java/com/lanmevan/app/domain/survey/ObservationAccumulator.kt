package com.lanmevan.app.domain.survey

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Accumulates the epochs over an averaging window and collapses them into one [Observation] (the
 * mean). The continuous-match timing lives in [ObservationContinuity].
 */
internal class ObservationAccumulator {
    private val epochs = mutableListOf<Epoch>()

    val count: Int get() = epochs.size

    fun add(e: Epoch) {
        epochs += e
    }

    /** The collapsed [Observation], or null when no epoch was captured. */
    fun result(): Observation? {
        // Returning early for an empty window is required: the means below would divide by zero,
        // and first()/last() would throw.
        if (epochs.isEmpty()) return null
        val n = epochs.size
        val meanLatDeg = epochs.sumOf { it.latDeg } / n
        val meanLonDeg = epochs.sumOf { it.lonDeg } / n
        val meanEllipsoidalHeightM = epochs.sumOf { it.ellipsoidalHeightM } / n

        // Spread about the mean in metres, over a local plane at the mean latitude.
        val mPerDegLat = 111_132.0
        // A degree of longitude shrinks with the cosine of latitude. For example, at a mean
        // latitude of 60°, cos is 0.5, so 111,320 × 0.5 = 55,660 m per degree.
        val mPerDegLon = 111_320.0 * cos(Math.toRadians(meanLatDeg))
        // This is the largest single offset, not an RMS, so one outlying epoch sets it. A
        // single-epoch window always gives 0.
        val spreadM = epochs.maxOf { e ->
            hypot((e.latDeg - meanLatDeg) * mPerDegLat, (e.lonDeg - meanLonDeg) * mPerDegLon)
        }

        // vdop takes the last non-null value in the window, not the maximum the way hdop does.
        return Observation(
            latDeg = meanLatDeg,
            lonDeg = meanLonDeg,
            ellipsoidalHeightM = meanEllipsoidalHeightM,
            solution = epochs.minBy { it.solution.rank }.solution, // worst (least fixed) across window
            minSatellites = epochs.minOf { it.satellites },
            maxHdop = epochs.mapNotNull { it.hdop }.maxOrNull(),
            vdop = epochs.mapNotNull { it.vdop }.lastOrNull(),
            maxCorrectionAgeSec = epochs.mapNotNull { it.correctionAgeSec }.maxOrNull(),
            referenceStationId = epochs.lastOrNull { it.referenceStationId != null }?.referenceStationId,
            epochCount = n,
            spreadM = spreadM,
            startedAt = epochs.first().timestamp,
            endedAt = epochs.last().timestamp,
            rawGga = epochs.last().rawGga,
        )
    }
}
