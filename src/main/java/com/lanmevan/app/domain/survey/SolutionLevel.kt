package com.lanmevan.app.domain.survey

/**
 * How far along the scale a solution is.
 *
 * ```
 * GPS fix is treated as poor, DGPS and float as medium, and fixed as good.
 * ```
 */
enum class SolutionLevel {
    /** No usable position solution: `NO FIX` and solutions not suitable for surveying. */
    NONE,
    POOR,
    MEDIUM,
    GOOD,
}
