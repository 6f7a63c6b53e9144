/*
 * Emits the QC settings flow for a project into the collector, or one QcSettings built with its
 * default constructor when no id is given. emitAll returns only after the chosen flow completes.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.survey.QcSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class FlatMapQcSettings(private val model: WorkspaceViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, id: Long?) {
        collector.emitAll(
            if (id == null) {
                flowOf(QcSettings())
            } else {
                model.settingsRepo.observeQc(id)
            },
        )
    }
}
