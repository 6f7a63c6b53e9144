package com.lanmevan.app.bluetooth

/**
 * Only GEOMEASURE changes ReceiverProfile capabilities on its own; CHCNAV also depends on model
 * and corrections.
 */
enum class ReceiverManufacturer {
    CHCNAV,
    LIANCHI,
    TERSUS,

    /**
     * Bluetooth LE GATT receiver.
     */
    GEOMEASURE,
    UNISTRONG,
    SOUTH,
    OTHERS,
}
