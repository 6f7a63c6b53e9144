/*
 * Forwards every NTRIP link state to the view model's monitor, stamped with the current wall-clock
 * milliseconds.
 */
package com.lanmevan.app

import com.lanmevan.app.ntrip.NtripLinkState

import kotlinx.coroutines.flow.FlowCollector

internal class NtripMonitorCollector(
    private val viewModel: SurveyViewModel,
) : FlowCollector<NtripLinkState> {
    override suspend fun emit(value: NtripLinkState) {
        viewModel.monitor.onNtrip(value, System.currentTimeMillis())
    }
}
