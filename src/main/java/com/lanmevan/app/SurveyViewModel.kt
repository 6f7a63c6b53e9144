package com.lanmevan.app

// Log tags.
internal const val TAG_BRIDGE = "LanmeVan-Bridge"

/**
 * Kept distinct from TAG_BRIDGE so logcat can filter these lines separately.
 */
internal const val TAG_TEST = "LanmeVan-Test"
