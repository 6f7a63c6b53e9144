/*
 * Result of a power-control check: whether it is supported, and why.
 */
package com.lanmevan.app.bluetooth

data class ReceiverPowerAvailability(
    val supported: Boolean,
    val reason: String,
)
