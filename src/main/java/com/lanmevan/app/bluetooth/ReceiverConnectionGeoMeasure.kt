package com.lanmevan.app.bluetooth

// runGeoMeasureSession (the BLE session body) is a member of ReceiverConnection (ReceiverConnection.2.kt).
