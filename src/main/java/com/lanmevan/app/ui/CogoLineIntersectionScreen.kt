/*
 * Sets up the line-intersection tool screen. Four point fields for the two lines, plus the submit
 * flag, extent choice, result and history id, are remembered here and passed as state holders into
 * CogoLineIntersectionScreenLambda. CogoScreen then renders that body with the current display
 * settings.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.CogoResult
import com.lanmevan.app.domain.cogo.LineExtent
import com.lanmevan.app.domain.cogo.LineIntersection

@Composable
fun CogoLineIntersectionScreen(ws: WorkspaceViewModel, onBack: () -> Unit, onStakeout: () -> Unit) {
    val l1 = remember { PointField() }
    val l2 = remember { PointField() }
    val l3 = remember { PointField() }
    val l4 = remember { PointField() }
    val submitted = remember { mutableStateOf(false) }
    // Starts at LineExtent.INFINITE, and reopening a history entry leaves it unchanged, since the
    // reopen block sets only the four points.
    val extent = remember { mutableStateOf(LineExtent.INFINITE) }
    val result = remember { mutableStateOf<CogoResult<LineIntersection.At>?>(null) }
    val historyId = remember { mutableStateOf<Long?>(null) }
    // Restores the four line points from a reopened result's saved inputs.
    rememberReopen(ws, CogoTool.LINE_INTERSECTION, remember {
        { s: Map<String, String> ->
            l1.setRaw(s.d("ae"), s.d("an"), null, s["aname"].orEmpty())
            // Key prefixes a to d fill l1 to l4 in order, and elevation is passed as null, so
            // reopened points carry no height.
            l2.setRaw(s.d("be"), s.d("bn"), null, s["bname"].orEmpty())
            l3.setRaw(s.d("ce"), s.d("cn"), null, s["cname"].orEmpty())
            l4.setRaw(s.d("de"), s.d("dn"), null, s["dname"].orEmpty())
        }
    })
    // The body (CogoLineIntersectionScreenLambda) intersects with CogoMath.lineIntersection,
    // records the result in the history and offers saving the point.
    val body = remember(ws, onStakeout) {
        // The body is rebuilt only when ws or onStakeout changes. It receives the state holders
        // rather than their values, so later edits still reach it.
        CogoLineIntersectionScreenLambda(l1, ws, l2, l3, l4, onStakeout, submitted, extent, historyId, result)
    }
    CogoScreen(ws, CogoTool.LINE_INTERSECTION, onBack) { display -> body(display) }
}
