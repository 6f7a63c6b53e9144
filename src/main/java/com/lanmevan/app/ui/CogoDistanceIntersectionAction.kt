/*
 * Runs a two-circle distance intersection. When both point fields resolve, it intersects circles
 * in grid coordinates, shows the hits on the display, tags input errors and appends a history
 * entry. Otherwise it converts both circle centres from their WGS84 input to latitude and
 * longitude, intersects on those instead, and writes the formatted hit back into both circle
 * states.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState
import com.lanmevan.app.CogoDisplay
import kotlin.math.roundToInt

/** Computes the distance intersection in the project grid when both points resolve, otherwise
 * from the WGS84 coordinates, and records the result in the history. */
private class CogoDistanceIntersectionAction(
    private val firstPoint: PointField,
    private val secondPoint: PointField,
    private val firstState: MutableState<CircleState>,
    private val secondState: MutableState<CircleState>,
    private val thirdState: MutableState<CircleState>,
    private val display: CogoDisplay,
    private val fourthState: MutableState<Boolean>,
    private val fifthState: MutableState<List<CogoEntry>>,
) : Function0<Unit> {
    override fun invoke(): Unit{
        val resolvedFirst = firstPoint.resolve()
        val resolvedSecond = secondPoint.resolve()
        val wgsHit: LatLon?
        if (resolvedFirst != null && resolvedSecond != null) {
            wgsHit = null
        } else {
            // Looks up the meridian paired with the first circle's selected WGS84 label. The call
            // to first throws if no label matches.
            val meridian = InputSanitizer.UTM_OVERRIDE_MERIDIANS.first { (label) -> label == firstState.value.projectWgs84 }.second
            val firstLatLon = firstState.value.toLatLon(meridian)
            val secondLatLon = secondState.value.toLatLon(meridian)
            // Each circle's mode flag is passed along with each point's hemisphere and the first
            // point's reference meridian. If either conversion fails, wgsHit stays null, so
            // neither branch below runs.
            wgsHit = if (firstLatLon != null && secondLatLon != null) CogoTools.intersectionForRadians(firstLatLon.latitude, firstLatLon.longitude, firstState.value.compute(), firstState.value.mode == 1, secondLatLon.latitude, secondLatLon.longitude, secondState.value.compute(), secondState.value.mode == 1, firstLatLon.hemisphere, secondLatLon.hemisphere, firstLatLon.referenceMeridian) else null
        }
        when {
            resolvedFirst != null && resolvedSecond != null -> {
                val firstCircle = Circle(
                    center = resolvedFirst,
                    radius = firstState.value.compute(),
                    arc = firstState.value.arcLength()
                )
                val secondCircle = Circle(
                    center = resolvedSecond,
                    radius = secondState.value.compute(),
                    arc = secondState.value.arcLength()
                )
                val hit = CogoTools.intersection(firstCircle, secondCircle, thirdState.value.compute(), thirdState.value.mode == 1)
                if (hit.primary != null) {
                    display.showPoints(
                        listOf(
                firstCircle,
                secondCircle
            ), hit.primary, hit.secondary)
                }
                // An error key of 3 and a cleared error text are written only when the
                // intersection failed and the circle has no error yet (key 0). An existing error
                // is kept.
                firstState.value = firstState.value.copy(errorKey = if (hit.error == null || firstState.value.errorKey != 0) firstState.value.errorKey else 3, errorText = if (hit.error == null || firstState.value.errorKey != 0) firstState.value.errorText else null)
                secondState.value = secondState.value.copy(errorKey = if (hit.error == null || secondState.value.errorKey != 0) secondState.value.errorKey else 3, errorText = if (hit.error == null || secondState.value.errorKey != 0) secondState.value.errorText else null)
                // True when there is anything to report, either an error or a primary hit.
                fourthState.value = hit.error != null || hit.primary != null
                val enteredDistance = thirdState.value.compute()
                // With mode 1 the entered value is multiplied by CogoTools.USSurveyFoot; otherwise
                // it is used unchanged. The result is then rounded to a whole number before group
                // separators are added.
                val meters = if (thirdState.value.mode == 1) enteredDistance * CogoTools.USSurveyFoot else enteredDistance
                val formattedMeters = InputSanitizer.withGroupSeparators(meters.roundToInt())
                // Points in the history line are formatted in entered units unless the third
                // circle's meters flag is set.
                val asEntered = !thirdState.value.meters
                val detail = when {
                    hit.error != null -> "$formattedMeters — intersection: ${hit.error}"
                    hit.primary == null -> "$formattedMeters — intersection: none"
                    else -> "$formattedMeters — intersection: ${display.pointLine(hit.primary, asEntered)}"
                }
                fifthState.value = CogoHistory.append(fifthState.value, CogoEntry(tool = "Distance Intersection", inputs = CogoHistory.inputsLine(firstPoint.name(), " / ", secondPoint.name()), detail = detail))
            }
            wgsHit != null -> {
                // Both states receive the same hit, formatted with the first circle's WGS84 label.
                // The display flag is cleared because nothing is drawn in this path.
                firstState.value = firstState.value.copy(projectWgs84Lat = WgsFormatter.format(wgsHit.latitude, true, firstState.value.projectWgs84), projectWgs84Lon = WgsFormatter.format(wgsHit.longitude, false, firstState.value.projectWgs84))
                secondState.value = secondState.value.copy(projectWgs84Lat = WgsFormatter.format(wgsHit.latitude, true, firstState.value.projectWgs84), projectWgs84Lon = WgsFormatter.format(wgsHit.longitude, false, firstState.value.projectWgs84))
                fourthState.value = false
                fifthState.value = CogoHistory.append(fifthState.value, CogoEntry(tool = "Distance Intersection", inputs = CogoHistory.inputsLine("project WGS84"), detail = "computed in ${firstState.value.projectWgs84} · lat ${WgsFormatter.format(wgsHit.latitude, true, firstState.value.projectWgs84)} · lon ${WgsFormatter.format(wgsHit.longitude, false, firstState.value.projectWgs84)}"))
            }
        }
    }
}
