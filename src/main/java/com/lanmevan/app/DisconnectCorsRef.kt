/*
 * Wraps SurveyViewModel.disconnectCors as a no-argument function value.
 */
package com.lanmevan.app

internal class DisconnectCorsRef(
    private val receiver: SurveyViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.disconnectCors()
    }
}
