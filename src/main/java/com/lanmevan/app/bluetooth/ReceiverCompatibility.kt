/*
 * Support grade, used both for whole receivers and for single features.
 */
package com.lanmevan.app.bluetooth

enum class ReceiverCompatibility {
    VERIFIED,
    DOCUMENTED,
    EXPERIMENTAL,
    UNSUPPORTED,
}
