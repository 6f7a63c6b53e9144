package com.lanmevan.app.domain.baserover

/**
 * What a base transmits with, or what a rover listens on.
 *
 * Every field is nullable; a null field is a field not yet known, never a
 * default.
 */
data class RadioSettings(
    val protocol: RadioProtocol? = null,
    val channel: RadioChannel? = null,
    val format: CorrectionFormat? = null,
)
