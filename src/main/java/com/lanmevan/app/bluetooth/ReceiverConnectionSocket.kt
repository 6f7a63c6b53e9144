package com.lanmevan.app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.concurrent.CancellationException

private suspend fun ReceiverConnection.openSocket(address: String): BluetoothSocket {
    val adapter = BluetoothAdapter.getDefaultAdapter()
        ?: error("No Bluetooth adapter on this device")
    if (!adapter.isEnabled) error("Bluetooth is turned off")
    val device = adapter.getRemoteDevice(address)
    // Cancelled first because an active discovery scan slows RFCOMM connects.
    adapter.cancelDiscovery()
    val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
    socket = newSocket
    try {
        newSocket.connect()
    } catch (exception: IOException) {
        closeSocketNow()
        throw exception
    }
    // A stop requested during the blocking connect closes the new socket instead of returning it.
    if (!wantConnected) {
        closeSocketNow()
        throw CancellationException("stopped while connecting")
    }
    return newSocket
}
