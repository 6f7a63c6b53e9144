package com.lanmevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

// Runs one device discovery (BLE or classic) and feeds the results into the device list.
internal suspend fun startScan(previous: Job?, model: SurveyViewModel, useBle: Boolean) {
    // Never start a scan while the previous one is still running.
    previous?.join()
    // Set after join, so the previous scan's finally cannot reset this flag to false.
    model._scanning.value = true
    try {
        val flow = if (useBle) model.btManager.discoverGeoMeasureDevices() else model.btManager.discoverDevices()
        flow.collect(DeviceScanCollector(model))
    } catch (e: CancellationException) {
        throw e  // never swallow cancellation
    } catch (e: Exception) {
        // Any other failure ends this scan and is shown as a message, with a fallback when it has
        // none.
        model._scanError.value = e.message ?: "Scan failed"
    } finally {
        model._scanning.value = false
    }
}
