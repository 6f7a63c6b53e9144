/*
 * Describes what a receiver supports. Every field except compatibility has a default, which
 * describes a Classic SPP receiver that sends NMEA 0183 with GGA status and has no correction
 * framing, command family, power control or base/rover support.
 */
package com.lanmevan.app.bluetooth

data class ReceiverCapabilities(
    val compatibility: ReceiverCompatibility,
    val connection: String = "Bluetooth Classic SPP",
    val observations: String = "NMEA 0183",
    val corrections: CorrectionFraming? = null,
    val correctionFormat: String? = null,
    val statusMessages: String = "NMEA GGA",
    val batteryQuery: ReceiverCommandFamily = ReceiverCommandFamily.NONE,
    val configuration: ReceiverCommandFamily = ReceiverCommandFamily.NONE,
    val power: ReceiverCompatibility = ReceiverCompatibility.UNSUPPORTED,
    val baseRover: ReceiverCompatibility = ReceiverCompatibility.UNSUPPORTED,
)
