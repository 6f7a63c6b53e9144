/*
 * Lets the user pick the unit the area is shown in by writing an index into shared mutable state,
 * and warns when the result reports a self-intersecting boundary.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.lanmevan.app.domain.cogo.AreaResult

/** Unit selector for the area (m², ha, acres) and a warning when the boundary crosses itself. */
internal class CogoAreaResultContent(
    private val result: AreaResult,
    private val areaUnit: MutableState<Int>,
) {
    @Composable
    operator fun invoke(): Unit{
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The list position is the stored unit code: 0 is m², 1 is ha and 2 is acres. The
            // button for the current unit is disabled, so it cannot be selected again.
            listOf(
"m²",
"ha",
"acres"
).forEachIndexed { unitIndex, unitLabel -> OutlinedButton(onClick = { areaUnit.value = unitIndex }, enabled = areaUnit.value != unitIndex) { Text(unitLabel) } }
        }
        if (result.selfIntersecting) {
            Text(
                text = "The boundary crosses itself, so this area is not meaningful. Check the order of the points.",
                color = StatusColors.bad,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
