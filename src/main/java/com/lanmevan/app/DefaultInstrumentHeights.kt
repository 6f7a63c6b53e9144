/*
 * Turns a settings flow into a flow of default instrument heights. Each collect call collects the
 * settings flow through DefaultInstrumentHeightCollector.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.AppSettingsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultInstrumentHeights(private val flow: Flow<AppSettingsEntity?>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        flow.collect(DefaultInstrumentHeightCollector(collector))
    }
}
