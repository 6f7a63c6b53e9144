package com.lanmevan.app.ui

import com.lanmevan.app.WorkspaceViewModel

/**
 * Forwards a confirm tap to the view model's confirmCaptureStrong.
 */
private class CaptureConfirmAction2(private val viewModel: WorkspaceViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCaptureStrong()
    }
}
