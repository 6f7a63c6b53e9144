/*
 * Exposes the view model's dismissCaptureMessage call as a no-argument function value.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.WorkspaceViewModel

private class CaptureDismissAction18(private val viewModel: WorkspaceViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCaptureMessage()
}
