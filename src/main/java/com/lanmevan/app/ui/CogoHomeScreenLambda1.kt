/*
 * Shows a notice that COGO needs a coordinate system, a muted explanation and a full-width button
 * that hands the click straight to onSetCoordinateSystem; the three items are emitted in order
 * into whatever layout the caller invokes this from.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
internal class CogoHomeScreenLambda1(
    private val onSetCoordinateSystem: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        Text("Coordinate system required.", style = MaterialTheme.typography.titleMedium)
        Text(
            "COGO works on the project's projected grid coordinates. Without a " +
                "coordinate system the results would have no defined meaning.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        Button(
            onClick = onSetCoordinateSystem,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Set coordinate system") }
    }
}
