package com.lanmevan.app.domain.stakeout

/**
 * Ένα άκρο γραμμής: E, N και προαιρετικό ύψος.
 */
data class LineEndpoint(val e: Double, val n: Double, val z: Double? = null)
