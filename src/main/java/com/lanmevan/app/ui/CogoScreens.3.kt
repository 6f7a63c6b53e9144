package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
    var extent by remember { mutableStateOf(LineExtent.INFINITE) }
    var autoStake by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CogoResult<LineIntersection.At>?>(null) }
    var savedAt by remember { mutableStateOf<Long?>(null) }
    // Restores the four line points from a reopened result's saved inputs.
    rememberReopen(ws, CogoTool.LINE_INTERSECTION, remember {
        { s: Map<String, String> ->
            l1.setRaw(s.d("ae"), s.d("an"), null, s["aname"].orEmpty())
            l2.setRaw(s.d("be"), s.d("bn"), null, s["bname"].orEmpty())
            l3.setRaw(s.d("ce"), s.d("cn"), null, s["cname"].orEmpty())
            l4.setRaw(s.d("de"), s.d("dn"), null, s["dname"].orEmpty())
        }
    })
    CogoScreen(ws, CogoTool.LINE_INTERSECTION, onBack) { display ->
        Text("Intersection of line A→B with line C→D, extended per each line's extent.", style = MaterialTheme.typography.bodySmall)
        // Changing the extent, a point or the auto-stake choice clears the result and its saved
        // time, so a shown result always matches the current inputs.
        LineExtentRow(extent) { extent = it; result = null; savedAt = null }
        Section("Line A → B") {
            PointPicker(display, l1, bearingDistance = false, onChange = { result = null; savedAt = null })
            PointPicker(display, l2, bearingDistance = false, onChange = { result = null; savedAt = null })
        }
        Section("Line C → D") {
            PointPicker(display, l3, bearingDistance = false, onChange = { result = null; savedAt = null })
            PointPicker(display, l4, bearingDistance = false, onChange = { result = null; savedAt = null })
        }
        val a = l1.resolve(display); val b = l2.resolve(display); val c = l3.resolve(display); val d = l4.resolve(display)
        // Compute is enabled only when all four points resolve, which the non-null assertions
        // below rely on.
        ComputeRow(enabled = a != null && b != null && c != null && d != null, autoStake = autoStake, onAutoStakeChange = { v -> autoStake = v; result = null; savedAt = null }) {
            // Points are converted to local coordinates before intersecting, and the saved result
            // records the display setting and grid convergence.
            val lines = listOf(a!!.first.toLocal(display, ws) to b!!.first.toLocal(display, ws),
                c!!.first.toLocal(display, ws) to d!!.first.toLocal(display, ws))
            val r = cogoLineIntersection(lines, extent)
            result = r
            // Only an At value is staked or saved; any other outcome is only displayed.
            val inter = (r as? CogoResult.Ok)?.value as? LineIntersection.At
            if (inter != null) {
                if (autoStake) {
                    ws.stageCogoStakeout(inter.x, inter.y, CogoTool.LINE_INTERSECTION.id, "Stake line intersection", a.second + b.second + c.second + d.second)
                    onStakeout()
                } else {
                    savedAt = ws.saveCogoResult(LineIntersection(inter.x, inter.y, display.toWorkspaceValue(), ws.grid.convergenceDegrees()),
                        if (a.second.isNotEmpty() && b.second.isNotEmpty()) "${a.second}×${b.second}/${c.second}×${d.second}" else null)
                }
            }
        }
        CogoResultView(result?.map { it as CogoOutput }, display, savedAt)
    }
}
