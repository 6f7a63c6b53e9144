package com.lanmevan.app

import com.lanmevan.app.bluetooth.ConnectionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateTracker(
    private val wasConnected: Ref.BooleanRef,
    private val viewModel: SurveyViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // wasConnected carries the previous state between emissions, so the two blocks below fire
        // only on a transition into Connected.
        val connected = value is ConnectionState.Connected
        if (
            connected &&
            !wasConnected.element &&
            viewModel._requestOneHzGga.value &&
            viewModel.receiver.supportsChcConfiguration
        ) {
            // Re-request 1 Hz GGA output from a newly connected CHC receiver.
            viewModel.applyGgaRate(true, 2000L)
        }
        if (connected && !wasConnected.element) {
            // Each receiver session gets fresh precision evidence.
            viewModel.precisionEvidence.clear()
            viewModel._precisionSources.value = emptyMap()
            viewModel.combinedDop.clear()
        }
        // This runs on every non-Connected state, including repeated ones, so the rate job may be
        // cancelled and the position invalidated more than once.
        if (!connected) {
            // A dropped link cancels any pending GGA rate change and resets
            // its status.
            viewModel.ggaRateJob?.cancel()
            viewModel._ggaRateStatus.value = SurveyViewModel.GgaRateStatus()
            // The current position is no longer backed by a live link.
            viewModel.invalidateCurrentPosition(
                "receiver link is ${value::class.simpleName}",
            )
        }
        // This must stay last, because the checks above compare against the previous state.
        wasConnected.element = connected
    }
}
