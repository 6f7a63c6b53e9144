/*
 * Renders a fixed CONTINUE label as row-scoped content, with its colour chosen by the strong flag.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ContinueButtonContent(private val strong: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // When strong is true the label takes StatusColors.bad; otherwise it takes the theme's
        // primary colour.
        Text(
            "CONTINUE",
            color = if (strong) StatusColors.bad else MaterialTheme.colorScheme.primary,
        )
    }
}
