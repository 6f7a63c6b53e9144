/*
 * Shows the as-staked history heading with the number of records in results. Reading value during
 * composition makes the count update when the list changes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.lanmevan.app.data.db.StakeoutResultEntity

@Composable
private fun RowScope.StakeoutHistoryCountLabel(results: State<List<StakeoutResultEntity>>) {
    Text("AS-STAKED HISTORY (${results.value.size})")
}
