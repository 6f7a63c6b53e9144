package com.lanmevan.app

/**
 * Adapts SurveyViewModel.disconnectCors to a no-argument callback.
 */
private class DisconnectCorsRef(
    private val receiver: SurveyViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.disconnectCors()
    }
}
