package com.lanmevan.app

import com.lanmevan.app.bluetooth.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/** Collector that forwards only whether the state is connected. */
class IsConnectedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ConnectionState> {
    /**
     * Every state other than Connected maps to false, and duplicates are not filtered.
     */
    override suspend fun emit(value: ConnectionState) = downstream.emit(value is ConnectionState.Connected)
}
