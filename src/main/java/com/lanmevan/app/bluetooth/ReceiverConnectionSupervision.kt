package com.lanmevan.app.bluetooth

/**
 * Every profile uses the same supervision loop; only the GeoMeasure BLE flag differs.
 */
private suspend fun ReceiverConnection.superviseProfile(address: String, profile: ReceiverProfile): Unit =
    superviseLoop(address, profile.usesGeoMeasureBle)
