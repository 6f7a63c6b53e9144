/*
 * Shows pickers for the distance unit and the angle format, followed by a fixed note on units. The
 * selection shown is read from the observed display state d rather than held here. Each pick is
 * passed to the matching ws.cogo setter.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.AngleFormat
import com.lanmevan.app.domain.cogo.DistanceUnit

internal class CogoSettingsDropdowns(
    private val ws: WorkspaceViewModel,
    private val d: State<CogoDisplay>,
) {
    @Composable
    operator fun invoke() {
        // Options are all the enum entries in declaration order, each shown by its label property.
        DropdownField(
            label = "Distance",
            options = DistanceUnit.entries,
            selected = d.value.distanceUnit,
            optionLabel = { it.label },
            onSelect = { ws.cogo.setDistanceUnit(it) },
        )
        DropdownField(
            label = "Angles",
            options = AngleFormat.entries,
            selected = d.value.angleFormat,
            optionLabel = { it.label },
            onSelect = { ws.cogo.setAngleFormat(it) },
        )
        // The note is fixed text and does not change with the chosen unit.
        Text(
            "Feet are international feet, exactly 0.3048 m. Coordinates are " +
                "stored in metres whatever is displayed.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}
