package com.lanmevan.app.debug

/** Raw chunk log entry. */
data class RawChunkLogEntry(
    val timestamp: Long,
    val sizeBytes: Int,
    val protocolGuess: ProtocolGuess,
    val preview: String,
)
