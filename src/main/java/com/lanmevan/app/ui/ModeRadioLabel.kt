/*
 * Row label drawn as a radio mark followed by the option's text.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ModeRadioLabel(
    private val index: Int,
    private val label: String,
    private val mode: MutableState<Int>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // The mark is filled only when mode.value equals this index: mode 2 with index 2 gives "●
        // label", and index 1 gives "○ label".
        androidx.compose.material3.Text((if (mode.value == index) "●" else "○") + " " + label)
    }
}
