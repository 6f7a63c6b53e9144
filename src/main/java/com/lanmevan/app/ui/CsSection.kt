package com.lanmevan.app.ui

/** The five sections of the coordinate-system editor. */
enum class CsSection(val label: String) {
    /**
     * Entries keep this order, from the ellipsoid through vertical adjustment.
     */
    ELLIPSOID("Ellipsoid"),
    PROJECTION("Projection"),
    DATUM("Datum Transformation"),
    HORIZONTAL("Horizontal Adjustment"),
    VERTICAL("Vertical Adjustment");
}
