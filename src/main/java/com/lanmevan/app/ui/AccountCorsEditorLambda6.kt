package com.lanmevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Trailing action of the password field: toggles between showing and hiding what was typed.
 */
internal class AccountCorsEditorLambda6(
    private val showPassDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showPassDelegate.value = !showPassDelegate.value }) {
            Text(if (showPassDelegate.value) "HIDE" else "SHOW")
        }
    }
}
