/*
 * Owns one BLE GATT connection to the receiver. run connects, then initialize discovers the
 * service, checks the NMEA notify and RTCM write-without-response characteristics, requests a
 * larger MTU and subscribes to NMEA, before the MTU is handed to the caller's work. Every GATT
 * request goes through operation, which records a single pending request that the matching
 * callback completes, so requests must not overlap. Callbacks arrive on the main looper. A
 * disconnect completes disconnected, fails any pending request and cancels the work through a
 * watcher. NMEA notifications reach onNmea only between setup and close.
 */
package com.lanmevan.app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

val GEO_MEASURE_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
internal val rtcmId: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
internal val nmeaId: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * The standard Client Characteristic Configuration descriptor, written to switch on NMEA
 * notifications.
 */
internal val cccdId: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

internal class GeoMeasureGatt(private val onNmea: (ByteArray) -> Unit) {
    private enum class Operation { SERVICES, MTU, NMEA_CCCD, RTCM_WRITE }
    // status is the callback's GATT status; value carries the negotiated MTU and is 0 for the
    // other operations.
    private data class Result(val status: Int, val value: Int)
    private data class Pending(val operation: Operation, val result: CompletableDeferred<Result>)

    // Completed by the first successful connection callback, or exceptionally if the link ends
    // first; initialize awaits it.
    private val connected = CompletableDeferred<Unit>()
    internal val disconnected = CompletableDeferred<GeoMeasureLinkFailure>()
    private lateinit var gatt: BluetoothGatt
    private lateinit var input: BluetoothGattCharacteristic
    private var pending: Pending? = null
    // Set only after setup succeeds, so notifications arriving during initialize are not
    // forwarded.
    private var ready = false
    private var closed = false
    internal var mtu = 23

    // A system BluetoothGatt reports one outcome per operation. A new
    // operation before the previous callback is incorrect and must fail.
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (!alive) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected.complete(Unit)
            } else {
                // Any other status or state ends the link. Completing disconnected first makes
                // alive false, so later callbacks are ignored. Completing connected after setup is
                // a no-op because it is already complete.
                val failure = GeoMeasureLinkFailure(
                    "GeoMeasure BLE link ended (Android status $status). Check receiver power and range.",
                )
                disconnected.complete(failure)
                pending?.result?.completeExceptionally(failure)
                connected.completeExceptionally(failure)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = finish(Operation.SERVICES, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) =
            finish(Operation.MTU, status, mtu)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the NMEA CCCD write counts; other descriptor writes are ignored.
            if (d.uuid == cccdId && isNmea(d.characteristic)) finish(Operation.NMEA_CCCD, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == rtcmId && c.service.uuid == GEO_MEASURE_SERVICE) {
                finish(Operation.RTCM_WRITE, status)
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (ready && alive && isNmea(c)) onNmea(value)
        }

        // Pre-API 33 callback for the same characteristic.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // c.value is read from the shared characteristic object, so it is copied before
            // forwarding; a null value is ignored.
            @Suppress("DEPRECATION")
            onCharacteristicChanged(g, c, c.value?.copyOf() ?: return)
        }
    }

    val alive: Boolean get() = !closed && !disconnected.isCompleted

    private fun finish(operation: Operation, status: Int, value: Int = 0) {
        // A callback for a different operation is dropped. So is one that arrives after its
        // request timed out and pending was cleared.
        if (alive) pending?.takeIf { it.operation == operation }?.result?.complete(Result(status, value))
    }

    private fun isNmea(c: BluetoothGattCharacteristic) =
        c.uuid == nmeaId && c.service.uuid == GEO_MEASURE_SERVICE

    suspend fun run(context: Context, address: String, work: suspend (mtu: Int) -> Unit) {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?.takeIf { it.isEnabled }
            ?: throw GeoMeasureLinkFailure("Turn on Bluetooth and reconnect GeoMeasure.", false)
        // autoConnect false makes a direct attempt, and callbacks run on a handler for the main
        // looper.
        gatt = adapter.getRemoteDevice(address)
            .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, Handler(Looper.getMainLooper()))
            ?: throw GeoMeasureLinkFailure("Android could not open the GeoMeasure BLE connection.")
        try {
            // The whole setup must finish within 18 seconds.
            withTimeoutOrNull(18_000) { initialize() }
                ?: throw GeoMeasureLinkFailure("GeoMeasure BLE setup timed out. Check receiver power and range.")
            // The link may drop after initialize returns; its recorded failure is rethrown instead
            // of starting work.
            if (!alive) throw disconnected.await()
            ready = true
            coroutineScope {
                // The watcher throws the disconnect failure, which cancels work and makes
                // coroutineScope rethrow it.
                val watcher = launch { throw disconnected.await() }
                try {
                    work(mtu)
                } finally {
                    // Cancelling the watcher after work ends lets coroutineScope return instead of
                    // waiting for a disconnect.
                    watcher.cancel()
                }
            }
        } finally {
            // closed is set before disconnecting so callbacks caused by teardown are ignored.
            closed = true
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
        }
    }

    private suspend fun initialize() {
        // Throws the link failure if the connection attempt reports a disconnect.
        connected.await()
        val discovery = operation(Operation.SERVICES) { gatt.discoverServices() }
        if (discovery?.status != BluetoothGatt.GATT_SUCCESS) {
            throw GeoMeasureLinkFailure("GeoMeasure BLE service discovery failed. Reconnect the receiver.")
        }
        val service = gatt.getService(GEO_MEASURE_SERVICE)
            ?: throw GeoMeasureLinkFailure("GeoMeasure BLE service missing. Select the GeoMeasure receiver and reconnect.", false)
        val nmea = service.getCharacteristic(nmeaId)
        val cccd = nmea?.getDescriptor(cccdId)
        if (nmea == null || cccd == null || nmea.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0) {
            throw GeoMeasureLinkFailure("GeoMeasure NMEA notifications are unavailable. Check the receiver model and firmware.", false)
        }
        input = service.getCharacteristic(rtcmId)
            ?.takeIf { it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 }
            ?: throw GeoMeasureLinkFailure("GeoMeasure RTCM input 0002 requires Write Without Response. Check receiver firmware.", false)
        // If Android refuses the request or reports a non-zero status, mtu stays 23. The reported
        // value is never taken below 23.
        operation(Operation.MTU) { gatt.requestMtu(247) }?.takeIf { it.status == 0 }?.let { mtu = it.value.coerceAtLeast(23) }
        // Local notification routing is enabled before the descriptor write asks the receiver to
        // send.
        if (!gatt.setCharacteristicNotification(nmea, true)) {
            throw GeoMeasureLinkFailure("Android could not enable GeoMeasure NMEA notifications.")
        }
        val subscribe = operation(Operation.NMEA_CCCD) {
            // From API 33 writeDescriptor returns a status code, compared with SUCCESS to give the
            // Boolean that operation needs.
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(cccd)
            }
        }
        if (subscribe?.status != BluetoothGatt.GATT_SUCCESS) {
            throw GeoMeasureLinkFailure("GeoMeasure NMEA subscription failed. Reconnect the receiver.")
        }
    }

    // Even without response, each write waits for onCharacteristicWrite, which keeps one fragment
    // in flight. A refused start and a non-success status each throw IOException.
    suspend fun write(bytes: ByteArray) {
        val result = operation(Operation.RTCM_WRITE) {
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(
                    input,
                    bytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    input.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    input.value = bytes
                    @Suppress("DEPRECATION")
                    gatt.writeCharacteristic(input)
                }
            }
        } ?: throw IOException("Android refused the GeoMeasure RTCM write.")
        if (result.status != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("GeoMeasure RTCM write failed (Android status ${result.status}).")
        }
    }

    private suspend fun operation(operation: Operation, start: () -> Boolean): Result? {
        // A second request while one is pending throws IllegalStateException.
        check(pending == null)
        if (!alive) throw GeoMeasureLinkFailure("GeoMeasure BLE disconnected.")
        val reply = CompletableDeferred<Result>()
        pending = Pending(operation, reply)
        return try {
            // A start that returns false yields null without waiting. A reply missing after 3 s
            // throws, and finally still clears pending.
            if (!start()) null
            else withTimeoutOrNull(3_000) { reply.await() }
                ?: throw GeoMeasureLinkFailure(
                    if (operation == Operation.RTCM_WRITE)
                        "GeoMeasure RTCM write callback timed out after 3 seconds."
                    else "GeoMeasure BLE setup timed out during $operation."
                )
        } finally {
            pending = null
        }
    }
}
