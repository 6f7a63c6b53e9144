package com.lanmevan.app.domain.stakeout

/**
 * The four stakeout geometries. Only POINT is implemented; the rest are listed but
 * marked as not implemented.
 */
enum class StakeoutKind(val label: String, val implemented: Boolean) {
    /**
     * Only POINT has implemented = true. Callers should check the flag before offering a kind.
     */
    POINT("Point", true),
    LINE("Line", false),
    SURFACE("Surface", false),
    ROAD("Road", false),
}
