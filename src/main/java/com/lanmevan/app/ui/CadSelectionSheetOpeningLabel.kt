/*
 * Labels the stake-out button, showing progress text while the shared sending flag is true; it
 * must be called inside a RowScope.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CadSelectionSheetOpeningLabel(private val sending: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(text = if (sending.value) "Opening..." else "Stake Out")
    }
}
