package com.lanmevan.app.ntrip

/**
 * Counters for field diagnostics.
 */
data class NtripLinkStats(
    val loginCount: Int = 0,
    val unexpectedDrops: Int = 0,
    val reconnectAttempts: Int = 0,
    val ggaSent: Int = 0,
    val lastDropReason: String? = null,
    val lastDropAt: Long? = null,
    val loggedInSince: Long? = null,
)
