/*
 * Row content that shows a checkbox mirroring the shared includeB flag, next to a fixed caption.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IncludeBCheckbox(
    private val includeB: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // A null onCheckedChange gives the checkbox no click handling of its own, so here it only
        // displays includeB.value.
        androidx.compose.material3.Checkbox(checked = includeB.value, onCheckedChange = null)
        androidx.compose.material3.Text("Include final B")
    }
}
