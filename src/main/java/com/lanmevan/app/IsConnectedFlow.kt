package com.lanmevan.app

import com.lanmevan.app.bluetooth.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the [ConnectionState] flow down to a simple
 * connected/not-connected Boolean. */
class IsConnectedFlow(private val source: Flow<ConnectionState>) : Flow<Boolean> {
    /**
     * Each collector triggers its own upstream collection, with no state shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsConnectedCollector(collector))
    }
}
