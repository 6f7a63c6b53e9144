/*
 * Labels a stakeout kind by its label text and marks it as not yet available.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lanmevan.app.domain.stakeout.StakeoutKind

@Composable
private fun RowScope.StakeoutKindLabel(kind: StakeoutKind) {
    Text("${kind.label} stakeout (not available yet)")
}
