/*
 * Draws the history header with the entry count; because history.value is read during composition,
 * the label updates when the list changes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanmevan.app.data.db.CogoHistoryEntity

@Suppress("FunctionName")
internal class CogoHomeScreenLambda3(
    private val history: State<List<CogoHistoryEntity>>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text("HISTORY (${history.value.size})")
    }
}
