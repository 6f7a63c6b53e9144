/*
 * Labels the button GO TO STAKEOUT if the save also asks for stakeout, else OK. ui must be
 * CogoSaveUi.Saved or the cast throws.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmevan.app.CogoSaveUi

class SaveResultButtonLabel(
    private val ui: CogoSaveUi,
) {
    @Composable
    operator fun invoke(scope: RowScope) = scope.run {
        Text(if ((ui as CogoSaveUi.Saved).alsoStakeout) "GO TO STAKEOUT" else "OK")
    }
}
