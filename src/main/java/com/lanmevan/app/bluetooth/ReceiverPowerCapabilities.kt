/*
 * Reports receiver power control as unsupported in every case, with a reason that depends only on
 * whether a receiver is connected.
 */
package com.lanmevan.app.bluetooth

object ReceiverPowerCapabilities {
    fun availability(connected: Boolean): ReceiverPowerAvailability {
        return if (!connected) {
            ReceiverPowerAvailability(false, "Unavailable: no receiver connected.")
        } else {
            ReceiverPowerAvailability(
                false,
                "Unsupported: no verified remote shutdown command for this receiver and Bluetooth transport.",
            )
        }
    }
}
