/*
 * Emits the systems store's flow for the given id into the collector, or a single null when the id
 * is null.
 */
package com.lanmevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SystemObservation(
    private val viewModel: WorkspaceViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        collector.emitAll(if (id == null) flowOf(null) else viewModel.systems.observe(id))
    }
}
