package com.lanmevan.app.nmea

/**
 * Freshness of the position data, independent of fix quality. It answers one question:
 * "is the most recent position message too old to trust?" It says nothing about whether the
 * position was precise.
 */
enum class PositionFreshness {
    /** No decoded fix is available. */
    NO_DATA,

    /** A fix arrived recently. */
    LIVE,

    /** The last fix is getting old but is not yet treated as lost. */
    AGING,

    /** The last fix is old enough to be treated as lost. */
    LOST,
}
