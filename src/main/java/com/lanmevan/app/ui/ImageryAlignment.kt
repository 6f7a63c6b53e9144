package com.lanmevan.app.ui

/**
 * Offset aligning the live position with the map imagery. [dE]/[dN] are the
 * east/north offsets; both zero means no alignment.
 */
data class ImageryAlignment(
    val dE: Double = 0.0,
    val dN: Double = 0.0,
    val readings: Int = 0,
) {
    /**
     * Exact zero test: any nonzero offset counts as alignment; readings is ignored.
     */
    val isNone get() = dE == 0.0 && dN == 0.0
    companion object { val NONE = ImageryAlignment() }
}
