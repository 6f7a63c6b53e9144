package com.lanmevan.app.ntrip

private const val TAG = "LanmeVan-NTRIP"
private const val CONNECT_TIMEOUT_MS = 10_000
private const val READ_TIMEOUT_MS = 20_000

private const val GGA_INTERVAL_MS = 5_000L
/**
 * 30 s spans six 5 s GGA send intervals.
 */
private const val GGA_MAX_AGE_MS = 30_000L
