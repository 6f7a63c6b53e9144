/*
 * Forwards each settings entity's default instrument height downstream.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.AppSettingsEntity
import kotlinx.coroutines.flow.FlowCollector

class DefaultInstrumentHeightCollector(private val downstream: FlowCollector<Double>) : FlowCollector<AppSettingsEntity?> {
    override suspend fun emit(value: AppSettingsEntity?) {
        // A null entity makes the !! throw NullPointerException, which ends the collection.
        downstream.emit((value)!!.defaultInstrumentHeightM)
    }
}
