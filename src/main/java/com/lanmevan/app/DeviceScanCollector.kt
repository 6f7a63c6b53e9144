package com.lanmevan.app

import com.lanmevan.app.bluetooth.DiscoveredDevice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Merges each discovered device into the running device list.
internal class DeviceScanCollector(private val model: SurveyViewModel) : FlowCollector<DiscoveredDevice> {
    override suspend fun emit(value: DiscoveredDevice) {
        // update re-runs the lambda if another writer changed the list meanwhile, so no merge is
        // lost.
        model._devices.update { model.merge(it, listOf(value)) }
    }
}
