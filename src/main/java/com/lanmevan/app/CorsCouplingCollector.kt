/*
 * Keeps the NTRIP link tied to the receiver link. Each receiver state is reduced to connected or
 * not and passed, with the current NTRIP state, to corsCoupling. The action it returns either
 * disconnects CORS or reconnects it with the stored profile; any other action does nothing.
 */
package com.lanmevan.app

import android.util.Log

import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.ntrip.CorsReceiverCoupling
import com.lanmevan.app.ntrip.NtripLinkState

import kotlinx.coroutines.flow.FlowCollector

internal class CorsCouplingCollector(
    private val viewModel: SurveyViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        val nowConnected = value is ConnectionState.Connected
        when (
            viewModel.corsCoupling.onReceiver(
                connected = nowConnected,
                corsState = viewModel.ntrip.state.value,
            )
        ) {
            CorsReceiverCoupling.Action.DISCONNECT_CORS -> {
                // The receiver link is gone: disconnect CORS; it reconnects
                // when the receiver link returns.
                Log.i(
                    "LanmeVan-Bridge",
                    "Receiver link lost (${value::class.simpleName}): disconnecting CORS; it will reconnect with the receiver",
                )
                viewModel.ntrip.disconnect()
            }
            // A reconnect is skipped unless NTRIP is currently disconnected and the profile is
            // complete, so a link that is already active, or a profile that is only partly filled
            // in, is left untouched.
            CorsReceiverCoupling.Action.RECONNECT_CORS -> {
                if (
                    viewModel.ntrip.state.value is NtripLinkState.Disconnected &&
                    viewModel._corsProfile.value.isComplete
                ) {
                    Log.i("LanmeVan-Bridge", "Receiver link restored: reconnecting CORS with the previous profile")
                    viewModel.ntrip.connect(viewModel._corsProfile.value)
                }
            }
            else -> Unit
        }
    }
}
