package com.lanmevan.app.domain.baserover

/**
 * What the rover needs in order to take corrections.
 */
data class RoverConfig(
    /** Receiver name or connected side, for display. */
    val receiverName: String?,
    val source: CorrectionSource,
    val radio: RadioSettings,
)
