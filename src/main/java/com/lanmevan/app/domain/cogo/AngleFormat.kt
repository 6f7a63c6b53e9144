package com.lanmevan.app.domain.cogo

/** Bearing display/entry formats surveyors use. */
enum class AngleFormat(val label: String) {
    DECIMAL("Decimal degrees"),            // 123.4567°
    DMS("Degrees minutes seconds"),        // 123°40'14.5"
    QUADRANT("Quadrant bearing"),          // S 56°19'45.0" E
    /**
     * A full circle is 400 gon, so 100 gon equals 90°.
     */
    GON("Gon (grad)")                      // 137.4630 gon
}
