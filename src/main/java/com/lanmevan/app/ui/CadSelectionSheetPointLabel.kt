/*
 * Builds a button label that names the matched survey point, taken from its name each time it is
 * composed inside a RowScope.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmevan.app.data.db.SurveyPointEntity

private class CadSelectionSheetPointLabel(private val matching: SurveyPointEntity) {
    @Composable
    fun RowScope.Label() {
        Text(text = "STAKE OUT THIS POINT (${matching.name})")
    }
}
