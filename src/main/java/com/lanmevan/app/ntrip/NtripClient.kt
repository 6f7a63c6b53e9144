package com.lanmevan.app.ntrip

internal const val TAG = "LanmeVan-NTRIP"
internal const val CONNECT_TIMEOUT_MS = 10_000
internal const val READ_TIMEOUT_MS = 20_000

internal const val GGA_INTERVAL_MS = 5_000L
/**
 * 30 s spans six 5 s GGA send intervals.
 */
internal const val GGA_MAX_AGE_MS = 30_000L
