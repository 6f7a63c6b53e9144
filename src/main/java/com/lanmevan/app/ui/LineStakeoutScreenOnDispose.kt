/*
 * Disposable effect result that clears the stakeout line tolerance, by setting it to null, when it
 * is disposed.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lanmevan.app.WorkspaceViewModel

class LineStakeoutScreenOnDispose(
    private val ws: WorkspaceViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        ws.stakeout.setLineTolerance(null)
    }
}
