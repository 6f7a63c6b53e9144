/*
 * Starts an NTRIP connection the first time the receiver reports Connected. It does so only if
 * auto-connect is enabled, the user has not stopped CORS, NTRIP is disconnected and the stored
 * CORS profile is complete.
 */
package com.lanmevan.app

import android.util.Log

import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.ntrip.NtripLinkState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class CorsAutoConnectCollector(
    private val firstConnection: Ref.BooleanRef,
    private val viewModel: SurveyViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // The flag is cleared on any Connected state, so later reconnections never auto-connect
        // here, even when a condition failed the first time.
        val justConnected = value is ConnectionState.Connected && firstConnection.element
        if (value is ConnectionState.Connected) firstConnection.element = false
        if (
            justConnected &&
            viewModel._autoConnectNtrip.value &&
            !viewModel.userStoppedCors &&
            viewModel.ntrip.state.value is NtripLinkState.Disconnected &&
            viewModel._corsProfile.value.isComplete
        ) {
            Log.i("LanmeVan-Bridge", "Auto-connecting NTRIP after receiver link came up")
            viewModel.ntrip.connect(viewModel._corsProfile.value)
        }
    }
}
