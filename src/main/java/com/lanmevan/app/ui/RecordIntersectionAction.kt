/*
 * Records a distance intersection in the COGO history. The entry carries the intersection kind, a
 * line naming points A and B, and a result line with the chosen solution and its plain
 * coordinates. It also carries the raw inputs, the point itself, and a callback that takes the
 * history id. Blank labels fall back to "A" and "B", and intersectionInputs packs the fields under
 * fixed keys.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState

import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoPoint

/** Records the chosen intersection solution in the COGO history. */
internal fun RecordIntersectionAction(
    ws: WorkspaceViewModel,
    a: PointField,
    b: PointField,
    p: CogoPoint,
    d: CogoDisplay,
    chosen: MutableState<Int>,
    ra: MutableState<String>,
    rb: MutableState<String>,
    setHistoryId: (Long) -> Unit,
) {
    // The chosen index is zero-based, so the label adds one. An index of 0 reads "Solution 1" and
    // an index of 1 reads "Solution 2".
    ws.cogo.record(
        CogoKind.POINT_INTERSECTION,
        "From ${a.label.ifBlank { "A" }} and ${b.label.ifBlank { "B" }}",
        "Solution ${chosen.value + 1}: E " +
            "${plainCoord(p.easting, d)}, N ${plainCoord(p.northing, d)}",
        intersectionInputs(a, b, ra, rb),
        p,
        setHistoryId,
    )
}

/** The inputs of a distance intersection as its reopen from the history reads them. */
internal fun intersectionInputs(a: PointField, b: PointField, ra: MutableState<String>, rb: MutableState<String>) = mapOf(
    "ae" to a.easting, "an" to a.northing, "aname" to a.label,
    "be" to b.easting, "bn" to b.northing, "bname" to b.label,
    "ra" to ra.value, "rb" to rb.value,
)
