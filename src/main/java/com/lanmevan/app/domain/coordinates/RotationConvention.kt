package com.lanmevan.app.domain.coordinates

/**
 * Which rotation sign-convention a [Helmert] uses.
 */
enum class RotationConvention(val label: String) {
    /**
     * The two conventions differ only in the sign of the three rotations.
     */
    POSITION_VECTOR("Position vector"),
    COORDINATE_FRAME("Coordinate frame"),
}
