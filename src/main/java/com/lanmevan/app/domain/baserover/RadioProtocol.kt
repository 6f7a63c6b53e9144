package com.lanmevan.app.domain.baserover

/**
 * The radio air protocols.
 *
 * This is a union of the vendor dictionaries, not one receiver's menu. Whether a
 * given receiver supports a given entry is whatever that receiver reports; this
 * enum only names them so they can be carried to the device and back without
 * losing meaning.
 */
enum class RadioProtocol(val label: String) {
    /**
     * Each label appears verbatim in validation messages. Adding or removing an entry changes what
     * settings can express, not what a receiver accepts.
     */
    CHC("CHC"),
    CHC_X("CHC-X"),
    CHC_N("CHC-N"),
    CHC_BCH("CHC-BCH"),
    TRANSPARENT("Transparent"),
    TRIMMARK3("TrimMark3"),
    TT450("TT450"),
    SATEL_3AS("SATEL 3AS"),
    PCC_GMSK("PCC GMSK"),
    PCC_4FSK("PCC 4FSK"),
    GMSK("GMSK"),
    SOUTH("South"),
    ZHD("ZHD"),
}
