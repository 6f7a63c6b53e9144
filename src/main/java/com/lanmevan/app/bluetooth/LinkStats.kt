/*
 * Immutable snapshot of Bluetooth link counters and timestamps; the defaults describe a link that
 * has never connected or dropped.
 */
package com.lanmevan.app.bluetooth

data class LinkStats(
    val connectCount: Int = 0,
    val unexpectedDrops: Int = 0,
    val reconnectAttempts: Int = 0,
    val lastDropReason: String? = null,
    val lastDropAt: Long? = null,
    val connectedSince: Long? = null,
    val droppedOutgoingBytes: Long = 0,
    val reconnectStopped: Boolean = false,
)
