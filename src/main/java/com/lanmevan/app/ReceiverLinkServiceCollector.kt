package com.lanmevan.app

import android.app.Application

import com.lanmevan.app.bluetooth.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the link service in step with the receiver link. Every state other than Connected,
 * Connecting or Reconnecting stops it, including any state added later.
 */
internal class ReceiverLinkServiceCollector(
    private val viewModel: SurveyViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (
            value is ConnectionState.Connected ||
            value is ConnectionState.Connecting ||
            value is ConnectionState.Reconnecting
        ) {
            // The receiver link is up or being (re)established: keep the
            // link service running.
            LinkService.start(viewModel.getApplication<Application>(), "GNSS receiver link active")
        } else {
            // No receiver link: the link service is no longer needed.
            LinkService.stop(viewModel.getApplication<Application>())
        }
    }
}
