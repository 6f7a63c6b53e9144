package com.lanmevan.app.bluetooth

import com.lanmevan.app.chc.BatteryStatus
import com.lanmevan.app.chc.ChcPrecision
import kotlinx.coroutines.delay

private suspend fun ReceiverConnection.pollBatteryStatus(state: ConnectionState) {
    // Not connected, or no battery support: reset both readings to defaults and stop.
    if (state !is ConnectionState.Connected || !supportsBattery) {
        _battery.value = BatteryStatus.UNKNOWN
        _precision.value = ChcPrecision()
        return
    }
    // Repeats every 30 seconds until the calling coroutine is cancelled.
    while (true) {
        requestBatteryStatus()
        delay(30_000)
    }
}
