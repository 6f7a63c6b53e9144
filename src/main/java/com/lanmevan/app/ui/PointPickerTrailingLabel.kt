package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the point picker's view toggle: names the view it switches to. */
class PointPickerTrailingLabel(
    private val mapMode: MutableState<Boolean>,
) {
    /**
     * Reading mapMode.value here recomposes the label when the mode flips.
     */
    @Composable
    operator fun invoke(scope: RowScope) = scope.run {
        // Names the other view: LIST while in map mode, otherwise MAP.
        Text(if (mapMode.value) "LIST" else "MAP")
    }
}
