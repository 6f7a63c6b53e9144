/*
 * Turns each stored app-settings row into a ProximitySettings value and emits it to the wrapped
 * collector, giving exactly one output per input row.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.domain.stakeout.ProximitySettings
import kotlinx.coroutines.flow.FlowCollector

/** Collector that converts each [AppSettingsEntity] into a [ProximitySettings]. */
class ProximitySettingsCollector(
    private val downstream: FlowCollector<ProximitySettings>,
) : FlowCollector<AppSettingsEntity> {
    override suspend fun emit(value: AppSettingsEntity) {
        // A null parse result falls back to DEFAULT_THRESHOLDS, so a bad stored string never
        // blocks the emission; the beep flag is passed through unchanged.
        val thresholds = ProximitySettings.parseThresholds(value.stakeoutBeepThresholds)
            ?: ProximitySettings.DEFAULT_THRESHOLDS
        downstream.emit(
            ProximitySettings(
                value.stakeoutBeepEnabled,
                thresholds,
            ),
        )
    }
}
