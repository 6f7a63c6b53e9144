/*
 * Lists the four possible results of checking whether Bluetooth can be used.
 */
package com.lanmevan.app.bluetooth

enum class BluetoothReadiness { READY, NO_ADAPTER, DISABLED, NO_PERMISSION }
