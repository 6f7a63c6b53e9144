package com.lanmevan.app.domain.cogo

/**
 * Unit in which COGO/CAD distances are displayed and entered. Distances are
 * converted to and from metres; the foot is the international 0.3048 m.
 */
enum class DistanceUnit(val label: String, val suffix: String, val metres: Double) {
    METERS("Metres", "m", 1.0),
    FEET("Feet (international)", "ft", 0.3048);

    /**
     * Divides by metres per unit, so 1.0 m gives 1 / 0.3048 ≈ 3.281 ft.
     */
    fun fromMetres(m: Double): Double = m / metres
    fun toMetres(v: Double): Double = v * metres
}
