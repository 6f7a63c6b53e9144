package com.lanmevan.app.bluetooth

import java.util.UUID

internal const val RESPONSE_WINDOW_MS = 5000L

internal const val BATTERY_QUERY_MS = 30_000L

internal const val BASELINE_MS = 3_000L

private const val MAX_LINE_CHARS = 512

internal const val CHUNK_LOG_CAPACITY = 200

/**
 * Tag for raw-stream debugging logs (`logcat -s LanmeVan-BT`).
 */
internal const val TAG = "LanmeVan-BT"

/**
 * Public, unlike the other limits here, so code outside this file can read it.
 */
const val MAX_AUTO_RECONNECT_ATTEMPTS = 5

/**
 * Standard Serial Port Profile UUID.
 */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
