package com.lanmevan.app.bluetooth

import java.util.UUID

val GEO_MEASURE_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
internal val rtcmId: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
internal val nmeaId: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * Standard Client Characteristic Configuration Descriptor, used to enable notifications.
 */
internal val cccdId: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
