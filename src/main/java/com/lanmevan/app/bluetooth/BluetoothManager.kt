/*
 * Wraps the platform Bluetooth adapter to report whether Bluetooth can be used, list bonded
 * devices and find nearby ones, turning each platform device into a DiscoveredDevice. The device
 * searches are cold flows: each collection registers a receiver or starts a scan of its own.
 * Closing or cancelling the flow stops that work and releases it. discoverGeoMeasureDevices runs
 * two BLE scans one after the other, and runs the second only when the first, filtered scan
 * produced nothing.
 */
package com.lanmevan.app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

class BluetoothManager(private val context: Context) {

    private val adapter: BluetoothAdapter? =
        context.getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter

    fun hasPermissions(): Boolean {
        // From Android 12 (S) the runtime Bluetooth scan and connect permissions are required;
        // older versions require fine location for scanning instead.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Order matters: the null check comes first so adapter is smart-cast for isEnabled, and
     * missing permission is reported before disabled state.
     */
    fun readiness(): BluetoothReadiness = when {
        adapter == null -> BluetoothReadiness.NO_ADAPTER
        !hasPermissions() -> BluetoothReadiness.NO_PERMISSION
        !adapter.isEnabled -> BluetoothReadiness.DISABLED
        else -> BluetoothReadiness.READY
    }

    /**
     * A SecurityException from a missing permission yields an empty list rather than a failure;
     * rssi is null because bonded entries carry no signal reading.
     */
    fun bondedDevices(): List<DiscoveredDevice> = try {
        adapter?.bondedDevices.orEmpty().map { device ->
            device.toDiscovered(bonded = true, rssi = null)
        }
    } catch (_: SecurityException) {
        emptyList()
    }

    /**
     * Runs classic Bluetooth discovery and emits every found device. The flow completes when
     * Android reports that discovery has finished.
     */
    fun discoverDevices(): Flow<DiscoveredDevice> = callbackFlow {
        // close is called before returning, so the flow fails with this error and callbackFlow
        // accepts the block ending without awaitClose.
        val bluetoothAdapter = adapter ?: run {
            close(IllegalStateException("No Bluetooth adapter"))
            return@callbackFlow
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = IntentCompat.getParcelableExtra(
                            intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                        ) ?: return
                        // Short.MIN_VALUE marks a missing RSSI extra and becomes null, so a real
                        // reading is never confused with the default.
                        val raw = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                            .takeIf { it != Short.MIN_VALUE }?.toInt()
                        trySend(device.toDiscovered(device.bondState == BluetoothDevice.BOND_BONDED, raw))
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> close()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // The receiver is registered before discovery starts so that no early ACTION_FOUND
        // broadcast is missed.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        try {
            // An ongoing discovery is cancelled first so this collection gets a fresh run and its
            // own DISCOVERY_FINISHED.
            if (bluetoothAdapter.isDiscovering) bluetoothAdapter.cancelDiscovery()
            if (!bluetoothAdapter.startDiscovery()) close(IllegalStateException("Android refused to start discovery"))
        } catch (error: SecurityException) {
            close(error)
        }
        // This runs on completion, error or collector cancellation; the caught
        // IllegalArgumentException covers a receiver that is no longer registered.
        awaitClose {
            try { bluetoothAdapter.cancelDiscovery() } catch (_: SecurityException) {}
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
    }

    /**
     * Scans for advertisements of the GeoMeasure service first. If that scan found nothing,
     * an unfiltered scan follows and all of its results are emitted.
     */
    fun discoverGeoMeasureDevices(): Flow<DiscoveredDevice> = flow {
        // Example: two filtered results within 8 s are emitted and the unfiltered scan is skipped;
        // zero results start a second 8 s scan, so the whole search can take about 16 s.
        var emittedFiltered = false
        bleAdvertisements(filtered = true).collect {
            emittedFiltered = true
            emit(it)
        }
        if (!emittedFiltered) {
            bleAdvertisements(filtered = false).collect { emit(it) }
        }
    }

    private fun bleAdvertisements(filtered: Boolean): Flow<DiscoveredDevice> = callbackFlow {
        // Throwing inside callbackFlow fails the flow with this message.
        val scanner = adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("BLE scanning is unavailable. Turn on Bluetooth and try again.")
        val filters = if (filtered) {
            listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(GEO_MEASURE_SERVICE))
                    .build()
            )
        } else {
            emptyList()
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Reading bondState may throw, for instance without permission; any error counts
                // as not bonded.
                val bonded = try {
                    result.device.bondState == BluetoothDevice.BOND_BONDED
                } catch (_: Throwable) {
                    false
                }
                val device = result.device.toDiscovered(bonded, result.rssi)
                // The name advertised in the scan record takes precedence over the name the device
                // object reports.
                val scanName = result.scanRecord?.deviceName ?: device.name
                trySend(device.copy(name = scanName))
            }
            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("BLE scan failed (Android code $errorCode). Check Bluetooth and scan again."))
            }
        }
        scanner.startScan(filters, settings, callback)
        // Each scan ends on its own after 8 seconds.
        val stopper = launch {
            delay(8000L)
            close()
        }
        awaitClose {
            stopper.cancel()
            try { scanner.stopScan(callback) } catch (_: Throwable) {}
        }
    }

    private fun BluetoothDevice.toDiscovered(bonded: Boolean, rssi: Int?): DiscoveredDevice =
        DiscoveredDevice(
            name = try { this.name } catch (_: SecurityException) { null },
            address = address,
            bonded = bonded,
            rssi = rssi
        )
}
