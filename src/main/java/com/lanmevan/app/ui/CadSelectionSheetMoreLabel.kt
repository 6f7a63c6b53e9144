/*
 * Labels the extra-actions toggle from the shared moreActions flag, so the text flips whenever
 * that state changes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CadSelectionSheetMoreLabel(private val moreActions: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(text = if (moreActions.value) "FEWER ACTIONS" else "MORE ACTIONS")
    }
}
