package com.lanmevan.app.domain.baserover

import com.lanmevan.app.domain.survey.Solution
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Averages live position samples into a fixed base coordinate.
 *
 * Feed it positions with [add] while survey-in runs. The result is the simple
 * arithmetic mean of the fixes received so far, plus how many samples and how
 * long the average spans, the horizontal and vertical RMS spread of the samples
 * about that mean, and the weakest solution seen.
 *
 * Pure logic: no Android and no transport.
 */
class PositionAverager {

    private data class Sample(
        val lat: Double,
        val lon: Double,
        val height: Double,
        val time: Long,
        val solution: Solution,
    )

    private val samples = mutableListOf<Sample>()

    /** Samples collected so far. */
    val count: Int get() = samples.size

    /** Adds one live position sample. Non-finite values are ignored. */
    fun add(lat: Double, lon: Double, h: Double, timeMs: Long, solution: Solution) {
        // One NaN or infinite value would make every mean and RMS NaN, so such a sample is dropped
        // whole rather than stored.
        if (lat.isNaN() || lat.isInfinite() || lon.isNaN() || lon.isInfinite() ||
            h.isNaN() || h.isInfinite()
        ) return
        samples += Sample(lat, lon, h, timeMs, solution)
    }

    fun clear() = samples.clear()

    /** The averaged position, or null if no samples have been added. */
    fun result(): BaseCoordinate? {
        if (samples.isEmpty()) return null
        val n = samples.size
        val avgLat = samples.map { it.lat }.average()
        val avgLon = samples.map { it.lon }.average()
        val avgH = samples.map { it.height }.average()
        // Approximate metres per degree: 111320 for latitude, scaled by cos(latitude) for longitude.
        val metresPerDegreeLon = cos(Math.toRadians(avgLat)) * 111320.0
        // Uses a flat-earth metre scale about the mean. A sample 0.00001° north of the mean lies
        // 1.11 m out.
        val horizontalRms = sqrt(
            samples.sumOf {
                val north = (it.lat - avgLat) * 111320.0
                val east = (it.lon - avgLon) * metresPerDegreeLon
                north * north + east * east
            } / n
        )
        // Divides by n, not n - 1, so a single sample gives 0 spread.
        val verticalRms = sqrt(samples.sumOf { (it.height - avgH) * (it.height - avgH) } / n)
        // Duration uses insertion order, first to last, so 1000 ms then 61000 ms gives 60 s.
        // Lowest rank wins, so one weak fix marks the whole average.
        return BaseCoordinate(
            source = BasePositionSource.AVERAGE,
            latitude = avgLat,
            longitude = avgLon,
            ellipsoidalHeightM = avgH,
            samples = n,
            durationSec = (samples.last().time - samples.first().time) / 1000.0,
            horizontalSigmaM = horizontalRms,
            verticalSigmaM = verticalRms,
            solution = samples.minBy { it.solution.rank }.solution,
        )
    }
}
