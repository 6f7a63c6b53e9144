/*
 * Renders the update button's text from the observed AppUpdateState, so the label follows each
 * change of its checking flag.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.lanmevan.app.updates.AppUpdateState

// Label of the "Check for Updates" button, shown inside the button's row scope
private class SettingsScreenUpdateButtonLabel(
    private val updateState: State<AppUpdateState>
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // Reading updateState.value here subscribes this composable to the state, so recomposition
    // swaps the text when checking flips; the remaining arguments are Text's usual defaults passed
    // explicitly.
    Text(text = if (updateState.value.checking) "Checking\u2026" else "Check for Updates",
        color = Color.Unspecified, fontSize = TextUnit.Unspecified, fontStyle = null,
        fontWeight = null, fontFamily = null, letterSpacing = TextUnit.Unspecified,
        textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified, overflow =
        TextOverflow.Clip, softWrap = true, maxLines = Int.MAX_VALUE, minLines = 1)
  }
}
