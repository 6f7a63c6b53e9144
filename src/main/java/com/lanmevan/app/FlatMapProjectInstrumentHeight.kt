/*
 * Forwards a project's instrument height flow from the settings repository into the collector.
 * With a null id it emits a single null instead, which leaves the value unset.
 */
package com.lanmevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class FlatMapProjectInstrumentHeight(private val model: WorkspaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        collector.emitAll(
            if (id == null) {
                flowOf(null)
            } else {
                model.settingsRepo.observeProjectInstrumentHeight(id)
            },
        )
    }
}
