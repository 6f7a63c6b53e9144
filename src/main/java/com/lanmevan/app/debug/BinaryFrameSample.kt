package com.lanmevan.app.debug

/** A single captured binary frame. */
data class BinaryFrameSample(
    val blockId:     Int,
    val lengthBytes: Int,
    val timestamp:   Long,
    val hex:         String,
    val valid:       Boolean,
)
