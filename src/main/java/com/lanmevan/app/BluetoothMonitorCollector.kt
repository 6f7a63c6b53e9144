/*
 * Forwards every receiver connection state to the view model's monitor, stamped with the current
 * wall-clock milliseconds.
 */
package com.lanmevan.app

import com.lanmevan.app.bluetooth.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class BluetoothMonitorCollector(
    private val viewModel: SurveyViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        viewModel.monitor.onBluetooth(value, System.currentTimeMillis())
    }
}
