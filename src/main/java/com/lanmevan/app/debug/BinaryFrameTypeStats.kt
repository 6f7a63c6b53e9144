package com.lanmevan.app.debug

/** Rolled-up summary of all binary frames seen for one block-id. */
data class BinaryFrameTypeStats(
    val blockId:       Int,
    val occurrences:   Int,
    val lastLengthBytes: Int,
    val firstSeenAt:   Long,
    val lastSeenAt:    Long,
    /** Hex of the most recent occurrence. */
    val lastHex:       String,
)
