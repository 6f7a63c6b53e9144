package com.lanmevan.app.bluetooth

/** A device found during a discovery scan. */
data class DiscoveredDevice(
    val name: String?,
    val address: String,
    val bonded: Boolean,
    val rssi: Int? = null,
)
