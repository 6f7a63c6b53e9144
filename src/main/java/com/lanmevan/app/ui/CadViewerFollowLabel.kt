/*
 * Labels the rover-follow toggle from the follow state, switching its text while following is on;
 * it must be called inside a RowScope.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class CadViewerFollowLabel(private val follow: State<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(if (follow.value) "FOLLOWING ROVER" else "FOLLOW ROVER")
    }
}
