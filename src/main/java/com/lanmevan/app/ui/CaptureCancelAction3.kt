/*
 * Wraps the view model's cancelCapture call as a no-argument function value.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.WorkspaceViewModel

private class CaptureCancelAction3(private val viewModel: WorkspaceViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelCapture()
    }
}
