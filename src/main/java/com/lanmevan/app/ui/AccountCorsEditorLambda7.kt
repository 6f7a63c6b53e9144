package com.lanmevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmevan.app.data.db.CorsProfileEntity

/**
 * Supporting text of the password field. Editing a saved profile, an empty field keeps the
 * stored password (the save passes null); a new profile has none to keep.
 */
internal class AccountCorsEditorLambda7(
    private val existing: CorsProfileEntity?,
) {
    @Composable
    operator fun invoke() {
        if (existing != null) Text("Leave empty to keep the stored password")
    }
}
