/*
 * Wraps a settings flow so that collecting it collects the source through a fresh
 * ProximitySettingsCollector, yielding one ProximitySettings per settings row.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.domain.stakeout.ProximitySettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the settings flow to the stake-out proximity-beep configuration. */
class ProximitySettingsFlow(private val source: Flow<AppSettingsEntity>) : Flow<ProximitySettings> {
    override suspend fun collect(collector: FlowCollector<ProximitySettings>) {
        // No buffering or deduplication happens here; timing follows the source.
        source.collect(ProximitySettingsCollector(collector))
    }
}
