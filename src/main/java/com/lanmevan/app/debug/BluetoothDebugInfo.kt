package com.lanmevan.app.debug

/**
 * Live, in-memory snapshot of the active Bluetooth serial link.
 */
data class BluetoothDebugInfo(
    val deviceName:        String?       = null,
    val deviceAddress:     String?       = null,
    val totalBytesReceived: Long         = 0L,
    val totalBytesSent:     Long         = 0L,
    val lastReceivedAt:     Long?        = null,
    val lastSentAt:         Long?        = null,
    /** Most recent received chunk. */
    val lastChunk:          ByteArray    = ByteArray(0),
    /** Protocol last guessed for [lastChunk]. */
    val lastProtocolGuess:  ProtocolGuess = ProtocolGuess.EMPTY,
)
