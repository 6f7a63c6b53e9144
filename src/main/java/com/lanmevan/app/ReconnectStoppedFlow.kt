package com.lanmevan.app

import com.lanmevan.app.bluetooth.LinkStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the link-stats flow to whether reconnection has been stopped. */
class ReconnectStoppedFlow(private val source: Flow<LinkStats>) : Flow<Boolean> {
    /**
     * Each collect starts its own collection of the source; no value is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ReconnectStoppedCollector(collector))
    }
}
