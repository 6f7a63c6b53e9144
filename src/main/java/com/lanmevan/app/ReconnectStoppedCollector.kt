package com.lanmevan.app

import com.lanmevan.app.bluetooth.LinkStats
import kotlinx.coroutines.flow.FlowCollector

/** Collector that emits whether reconnection has been stopped. */
class ReconnectStoppedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LinkStats> {
    /**
     * Every upstream value is forwarded, so repeated equal flags are emitted again.
     */
    override suspend fun emit(value: LinkStats) = downstream.emit(value.reconnectStopped)
}
