/*
 * Groups optional PDOP, HDOP and VDOP values with a Long at value.
 */
package com.lanmevan.app.chc

/**
 * Each DOP may be null on its own; at is always required.
 */
data class ChcDop(
    val pdop: Double?,
    val hdop: Double?,
    val vdop: Double?,
    val at: Long,
)
