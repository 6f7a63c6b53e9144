/*
 * Renders a text label naming which side of the A→B line is chosen, and recomposes whenever the
 * shared right flag changes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DirectionLabel(
    private val right: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        androidx.compose.material3.Text(if (right.value) "Right of A→B" else "Left of A→B")
    }
}
