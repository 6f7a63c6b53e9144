/*
 * Receiver models a user can pick, each with a display label.
 */
package com.lanmevan.app.bluetooth

enum class ReceiverModel(val label: String) {
    I50("i50"),
    GENERIC("Unknown / Generic")
}
