/*
 * Renders the integer n as plain text; it needs a RowScope receiver, so it is called within a row.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CogoSettingsNumberLabel2(private val n: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(n.toString())
    }
}
