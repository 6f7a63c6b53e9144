/*
 * Emits a project's points from the points repository into the collector, or a single empty list
 * when the id is null, so a missing project still yields one value.
 */
package com.lanmevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class FlatMapPoints(private val model: WorkspaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        collector.emitAll(
            if (id == null) {
                flowOf(emptyList<Any?>())
            } else {
                model.pointsRepo.observe(id)
            },
        )
    }
}
