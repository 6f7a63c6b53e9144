/*
 * Draws one tool's label, the glyph then the title with three spaces between, inside the caller's
 * RowScope so that weight(1f) lets the text take the row's spare width.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
internal class CogoHomeScreenLambda2(
    private val tool: CogoTool,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text("${tool.glyph}   ${tool.title}", modifier = Modifier.weight(1f))
        }
    }
}
