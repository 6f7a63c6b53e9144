package com.lanmevan.app.domain.coordinates

import java.util.Locale

/**
 * A system's full definition: ellipsoid, projection, and the toggles for each optional
 * processing step. Optional stages are set to `None` to disable.
 */
data class CoordinateSystemDef(
    /** Id of the system; defaults to 0. */
    val id: Long = 0,
    val name: String,
    /** Definition version; defaults to 1. */
    val version: Int = 1,
    val ellipsoid: Ellipsoid,
    val projection: ProjectionDef,
    val datum: DatumTransformDef = DatumTransformDef.None,
    val horizontal: HorizontalAdjustment = HorizontalAdjustment.None,
    val vertical: VerticalAdjustment = VerticalAdjustment.None,
) {
    /** A human-readable summary line. */
    val summary: String get() {
        val proj = when (projection) {
            is ProjectionDef.Utm -> "UTM zone ${projection.zone}${if (projection.north) "N" else "S"}"
            is ProjectionDef.TransverseMercator -> "Transverse Mercator (CM ${projection.centralMeridianDeg})"
        }
        // Locale.ROOT keeps lowercasing independent of the device locale. Only the first character
        // is then capitalised, so "ABC DEF" becomes "Abc def".
        val datumLabel = datum.label.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
        val base = "${ellipsoid.name} - $proj - $datumLabel"
        // With no datum transform, the label is replaced by fixed wording, so base is used only
        // when a transform is set.
        return if (datum == DatumTransformDef.None) "${ellipsoid.name} - $proj - no datum transformation" else base
    }
}
