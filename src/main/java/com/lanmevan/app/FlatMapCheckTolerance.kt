/*
 * Emits into the collector every value of a project's check tolerance flow from the settings
 * repository, or one default CheckTolerance when the id is null. emitAll returns only after the
 * chosen flow completes.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.survey.CheckTolerance
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class FlatMapCheckTolerance(private val model: WorkspaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        collector.emitAll(
            if (id == null) {
                flowOf(CheckTolerance())
            } else {
                model.settingsRepo.observeCheckTolerance(id)
            },
        )
    }
}
