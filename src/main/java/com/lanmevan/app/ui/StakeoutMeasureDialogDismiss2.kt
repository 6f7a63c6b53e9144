package com.lanmevan.app.ui

import com.lanmevan.app.StakeoutSession

/**
 * Zero-argument callback that clears the session's measure message when invoked.
 */
private class StakeoutMeasureDialogDismiss2(private val session: StakeoutSession) : Function0<Unit> {
    override fun invoke() {
        session.dismissMeasureMessage()
    }
}
