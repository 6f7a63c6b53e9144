/*
 * Names the command set a receiver accepts; NONE marks no supported set.
 */
package com.lanmevan.app.bluetooth

enum class ReceiverCommandFamily {
    NONE,
    EXISTING_CHCNAV,
}
