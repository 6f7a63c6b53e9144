package com.lanmevan.app.chc

/** Receiver battery for display: a real percent, or "—" when unknown or out of range. */
fun formatBattery(percent: Int?): String = percent?.takeIf { it in 0..100 }?.let { "$it%" } ?: "—"
