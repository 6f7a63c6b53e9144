package com.lanmevan.app.domain.plan

import com.lanmevan.app.domain.cogo.AngleFormatter
import java.util.Locale
import kotlin.math.roundToLong

/** One boundary leg of the plan: from → to with its bearing and distance. */
data class PlanLeg(
    val from: String,
    val to: String,
    val azimuthDeg: Double,
    val distanceM: Double
) {
    /** Bearing in degrees, minutes and whole seconds. */
    val bearingText: String get() = AngleFormatter.dms(azimuthDeg, 0)

    /** Integer-degree part of the bearing, e.g. "29°". */
    val degreesText: String get() = dm().first

    /** Two-digit minutes part of the bearing, e.g. "52'". */
    val minutesText: String get() = dm().second

    /** Distance like "49.57m". */
    val distanceText: String get() = String.format(Locale.US, "%.2fm", distanceM)

    /** Degree + minutes rounded to the minute, with minute rollover (e.g. 359°59.7' → next 0°00'). */
    private fun dm(): Pair<String, String> {
        // Rounds the whole bearing to minutes before splitting, so 29°51.6' gives 1792 min → 29°
        // 52'.
        val totalMin = (AngleFormatter.normalise(azimuthDeg) * 60.0).roundToLong()
        // Rounding can reach 21600 min (360°), which would print as 360°00'; wrap it to 0°00'.
        val wrapped = if (totalMin >= 360 * 60) totalMin - 360 * 60 else totalMin
        val d = wrapped / 60
        val m = wrapped % 60
        return Pair("$d°", String.format(Locale.US, "%02d'", m))
    }
}
