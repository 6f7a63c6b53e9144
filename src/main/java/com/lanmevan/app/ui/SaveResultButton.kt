/*
 * Renders the SAVE button for a COGO result. A click reads the name, description, stake-after flag
 * and elevation states, saves the point through ws.cogo when there is one, then sets showState to
 * false. The button is enabled only when the name isn't blank and the elevation is blank or a
 * number.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.CogoPoint

class SaveResultButton(
    private val ws: WorkspaceViewModel,
    private val point: CogoPoint?,
    private val descriptionState: MutableState<String>,
    private val historyId: Long?,
    private val elevationState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val stakeAfterState: MutableState<Boolean>,
    private val showState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The lambda reads each state's value at click time, not when it is remembered, so the
        // current text is what gets saved.
        val onClick = remember(ws, point, descriptionState, historyId, elevationState) {
            {
                val cogo = ws.cogo
                val name = nameState.value
                val description = descriptionState.value
                val stakeAfter = stakeAfterState.value
                val elevationText = elevationState.value.trim()
                // A blank elevation means none, for example "  " gives null while " 12.5 " gives
                // 12.5. Unparseable text would also give null, but the enabled check keeps the
                // button from being clicked then.
                val elevation: Double? = if (elevationText.isEmpty()) null else elevationText.toDoubleOrNull()
                // A missing point has nothing to save.
                if (point != null) cogo.saveAsPoint(point, name, description, historyId, stakeAfter, elevation)
                showState.value = false
            }
        }
        TextButton(
            onClick = onClick,
            enabled = (nameState.value.isNotBlank()) &&
                (elevationState.value)
                    .run { isBlank() || (trim().toDoubleOrNull() != null) },
            content = { Text("SAVE") },
        )
    }
}
