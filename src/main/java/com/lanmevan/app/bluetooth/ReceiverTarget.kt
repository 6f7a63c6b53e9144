/*
 * Bluetooth address and optional display name of the chosen receiver.
 */
package com.lanmevan.app.bluetooth

data class ReceiverTarget(
    val address: String,
    val name: String?,
)
