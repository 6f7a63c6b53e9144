package com.lanmevan.app.domain.baserover

/** Where the broadcast base's coordinate comes from. */
enum class BasePositionSource(val label: String) {
    /**
     * Each source adds its own check in BaseCoordinateSafety.errors.
     */
    KNOWN_POINT("Known point"),
    CURRENT_POSITION("Current position"),
    AVERAGE("Average position"),
}
