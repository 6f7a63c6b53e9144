package com.lanmevan.app.domain.plan

/**
 * Plan palette: white paper with red and blue line colours.
 */
object PlanColors {
    /**
     * ARGB with opaque alpha; toInt() keeps these bits as negative Ints.
     */
    const val PAPER = 0xFFFFFFFF.toInt()
    const val RED = 0xFFC80000.toInt()
    const val BLUE = 0xFF0000C8.toInt()
    const val DARK_BLUE = 0xFF000070.toInt()
    const val PARCEL_RED = 0xFFC62828.toInt()
}
