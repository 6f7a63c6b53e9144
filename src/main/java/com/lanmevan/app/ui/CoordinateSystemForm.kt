/*
 * Holds the editable state of one coordinate system as Compose snapshot values, mostly strings and
 * enum choices, and converts it to and from a CoordinateSystemDef. Construction runs load on the
 * source, or on a WGS84 UTM zone 31 default, and load overwrites the fields from that definition.
 * applyTemplate and chooseEllipsoid refill fields later, either through load or directly. build
 * reads the fields back, clears and refills the shared errors map, and returns null whenever any
 * error was recorded or no ellipsoid or projection could be made. sectionOf and sectionsWithErrors
 * let the screen mark which sections hold those errors.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanmevan.app.domain.coordinates.AngleAxis
import com.lanmevan.app.domain.coordinates.AngleParse
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.DatumTransformDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.Helmert
import com.lanmevan.app.domain.coordinates.HorizontalAdjustment
import com.lanmevan.app.domain.coordinates.LandStarCrs
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.domain.coordinates.RotationConvention
import com.lanmevan.app.domain.coordinates.TransformDirection
import com.lanmevan.app.domain.coordinates.VerticalAdjustment
import java.math.BigDecimal
import kotlin.math.abs

/**
 * The editable form state for a coordinate system, and the logic that turns it into a
 * [CoordinateSystemDef].
 *
 * Kept separate from the Compose UI. Values stay in the field's own unit (metres, degrees), and a
 * blank required field is an error.
 */
class CoordinateSystemForm(private val source: CoordinateSystemDef?) {

    // The identity and ellipsoid.
    var name by mutableStateOf(source?.name ?: "")
    /**
     * The init block's load overwrites this starting value, so "Custom" stays only when load finds
     * no library match.
     */
    var ellipsoidChoice by mutableStateOf("Custom") // a library name, or Custom
    var ellName by mutableStateOf("")
    var ellA by mutableStateOf("")
    var ellInvF by mutableStateOf("")

    // The projection.
    var projection by mutableStateOf(ProjectionChoice.UTM)
    /**
     * These projection defaults are overwritten by load, because both projection branches write
     * every projection field.
     */
    var zone by mutableStateOf("31")
    var north by mutableStateOf(true)
    val centralMeridian = AngleInput(AngleAxis.LONGITUDE, 3.0)
    val originLat = AngleInput(AngleAxis.LATITUDE, 0.0)
    var scale by mutableStateOf("0.9996")
    var falseEasting by mutableStateOf("500000")
    var falseNorthing by mutableStateOf("0")
    val averageLat = AngleInput(AngleAxis.LATITUDE, 0.0)
    var projectionHeight by mutableStateOf("0")

    // The datum transform.
    var datum by mutableStateOf(DatumChoice.NONE)
    /**
     * Unlike the projection fields, the datum and adjustment fields keep these defaults until a
     * loaded definition actually carries a datum or adjustment.
     */
    var direction by mutableStateOf(TransformDirection.WGS84_TO_LOCAL)
    var convention by mutableStateOf(RotationConvention.POSITION_VECTOR)
    // Three-parameter translations reuse tx, ty, tz.
    var tx by mutableStateOf("0")
    var ty by mutableStateOf("0")
    var tz by mutableStateOf("0")
    // The seven-parameter extras.
    var rx by mutableStateOf("0")
    var ry by mutableStateOf("0")
    var rz by mutableStateOf("0")
    var scalePpm by mutableStateOf("0")

    // The adjustment.
    var hAdj by mutableStateOf(HAdjChoice.NONE)
    var dE by mutableStateOf("0")
    var dN by mutableStateOf("0")
    var vAdj by mutableStateOf(VAdjChoice.NONE)
    var dZ by mutableStateOf("0")

    /** Field errors, keyed by field name. */
    val errors = mutableStateMapOf<String, String>()

    /**
     * When there is no source this falls back to 1, but build takes its id and version as
     * arguments and does not read this property or id.
     */
    val version: Int get() = source?.version ?: 1
    /** The source's id, or 0 when there is no source. */
    val id: Long get() = source?.id ?: 0L

    /**
     * This must stay after every property declaration, because load assigns through their
     * delegates and Kotlin runs initializers in textual order.
     */
    init {
        load(
            source ?: CoordinateSystemDef(
                name = "",
                ellipsoid = Ellipsoid.WGS84,
                projection = ProjectionDef.Utm(zone = 31),
            )
        )
    }

    // ── Loading a definition into the editable fields ───────────────────────────────────────────

    fun load(def: CoordinateSystemDef) {
        // The ellipsoid. A library match is named; anything else shows as Custom with its numbers.
        val match = Ellipsoid.library.firstOrNull { it.sameShapeAs(def.ellipsoid) }
        // ellName below keeps the definition's own name even when a library shape matches, so a
        // renamed copy of a library ellipsoid still shows its custom name.
        ellipsoidChoice = match?.name ?: "Custom"
        ellName = def.ellipsoid.name
        ellA = num(def.ellipsoid.a)
        ellInvF = num(def.ellipsoid.invF)

        // The UTM branch also fills the transverse Mercator fields, so switching the choice to TM
        // afterwards starts from the equivalent parameters.
        when (val p = def.projection) {
            is ProjectionDef.Utm -> {
                projection = ProjectionChoice.UTM
                zone = p.zone.toString()
                north = p.north
                averageLat.set(p.averageLatitudeDeg)
                projectionHeight = num(p.projectionHeightM)
                // Fill the general fields from the equivalent transverse Mercator.
                val tm = p.asTransverseMercator()
                centralMeridian.set(tm.centralMeridianDeg)
                originLat.set(tm.originLatitudeDeg)
                scale = num(tm.scaleFactor)
                falseEasting = num(tm.falseEasting)
                falseNorthing = num(tm.falseNorthing)
            }
            is ProjectionDef.TransverseMercator -> {
                projection = ProjectionChoice.TM
                centralMeridian.set(p.centralMeridianDeg)
                originLat.set(p.originLatitudeDeg)
                scale = num(p.scaleFactor)
                falseEasting = num(p.falseEasting)
                falseNorthing = num(p.falseNorthing)
                averageLat.set(p.averageLatitudeDeg)
                projectionHeight = num(p.projectionHeightM)
            }
        }

        // Loading DatumTransformDef.None changes only the choice, and the translation, rotation
        // and scale fields keep their previous text.
        when (val d = def.datum) {
            DatumTransformDef.None -> datum = DatumChoice.NONE
            is DatumTransformDef.ThreeParameter -> {
                datum = DatumChoice.THREE
                direction = d.direction
                tx = num(d.txM); ty = num(d.tyM); tz = num(d.tzM)
            }
            is DatumTransformDef.SevenParameter -> {
                datum = DatumChoice.SEVEN
                direction = d.direction
                convention = d.helmert.convention
                tx = num(d.helmert.txM); ty = num(d.helmert.tyM); tz = num(d.helmert.tzM)
                rx = num(d.helmert.rxArcSec); ry = num(d.helmert.ryArcSec); rz = num(d.helmert.rzArcSec)
                scalePpm = num(d.helmert.scalePpm)
            }
        }

        // The None branches here leave dE, dN and dZ untouched, in the same way as for the datum.
        when (val h = def.horizontal) {
            HorizontalAdjustment.None -> hAdj = HAdjChoice.NONE
            is HorizontalAdjustment.Translation -> { hAdj = HAdjChoice.TRANSLATION; dE = num(h.dEasting); dN = num(h.dNorthing) }
        }
        when (val v = def.vertical) {
            VerticalAdjustment.None -> vAdj = VAdjChoice.NONE
            is VerticalAdjustment.ConstantOffset -> { vAdj = VAdjChoice.CONSTANT; dZ = num(v.dz) }
        }
    }

    /** Load a template into the form, keeping the current name. */
    fun applyTemplate(t: CsTemplate) {
        // Every template goes through load, so the BLANK template resets the ellipsoid, projection
        // and datum choice but keeps old datum and offset numbers in their hidden fields.
        when (t) {
            CsTemplate.BLANK -> load(
                CoordinateSystemDef(
                    name = name,
                    ellipsoid = Ellipsoid.WGS84,
                    projection = ProjectionDef.Utm(zone = 31),
                )
            )
            // Minna: UTM zone 31 on Clarke 1880 (RGS), three-parameter shift from the local datum to WGS 84.
            CsTemplate.MINNA_UTM31 -> load(
                CoordinateSystemDef(
                    name = name,
                    ellipsoid = Ellipsoid.CLARKE_1880_RGS,
                    projection = ProjectionDef.Utm(zone = 31),
                    datum = DatumTransformDef.ThreeParameter(
                        txM = -92.0, tyM = -93.0, tzM = 122.0,
                        direction = com.lanmevan.app.domain.coordinates.TransformDirection.LOCAL_TO_WGS84,
                    ),
                ),
            )
            CsTemplate.LANDSTAR_NIGERIA_TM3 -> load(LandStarCrs.definition(name))
        }
    }

    /** Choose an ellipsoid from the library by name, filling its numbers. */
    fun chooseEllipsoid(choice: String) {
        // When byName returns null for the choice, the name, axis and flattening fields keep their
        // current text and stay editable.
        ellipsoidChoice = choice
        Ellipsoid.byName(choice)?.let { e ->
            ellName = e.name; ellA = num(e.a); ellInvF = num(e.invF)
        }
        // This gives a Custom choice a usable name only when the field is empty. An existing name
        // is kept.
        if (choice == "Custom" && ellName.isBlank()) ellName = "Custom ellipsoid"
    }

    // ── Section grouping of error keys ──────────────────────────────────────────────────────────

    fun sectionOf(key: String): CsSection? = when (key) {
        "ellA", "ellInvF" -> CsSection.ELLIPSOID
        "zone", "cm", "lat0", "k0", "fe", "fn", "avgLat", "projH" -> CsSection.PROJECTION
        "tx", "ty", "tz", "rx", "ry", "rz", "ppm" -> CsSection.DATUM
        "dE", "dN" -> CsSection.HORIZONTAL
        "dZ" -> CsSection.VERTICAL
        else -> null
    }

    /**
     * Keys that sectionOf does not map, such as "name", are dropped here, so a missing name flags
     * no section.
     */
    fun sectionsWithErrors(): Set<CsSection> = errors.keys.mapNotNull(::sectionOf).toSet()

    // ── Build the typed definition, or null (with errors) so the screen can show them ───────────

    fun build(id: Long, version: Int): CoordinateSystemDef? {
        // The map is cleared first because every helper below only adds entries, so stale errors
        // from an earlier call would otherwise block the result.
        errors.clear()
        // Identity.
        val csName = name.ifBlank { "" }.also {
            if (it.isBlank()) errors["name"] = "Give the coordinate system a name"
        }

        // The ellipsoid. Semi-major axis must be positive; inverse flattening 0 means a sphere.
        val a = reqNumber("ellA", ellA, "the semi-major axis")
        val invF = reqNumber("ellInvF", ellInvF, "the inverse flattening")
        // These range checks overwrite the generic number message from reqNumber. For example,
        // "0.5" is rejected, "0" is accepted as a sphere, and "298.257223563" passes.
        if (a != null && a <= 0.0) errors["ellA"] = "Semi-major axis must be positive"
        if (invF != null && invF != 0.0 && invF <= 1.0) errors["ellInvF"] = "Inverse flattening must be 0 (sphere) or greater than 1"
        // Both numbers must pass the same ranges again here, because reqNumber can return NaN with
        // an error recorded, and NaN fails a > 0.0, which leaves the ellipsoid null.
        val ellipsoid = if (a != null && invF != null && a > 0.0 && (invF == 0.0 || invF > 1.0))
            Ellipsoid(name = ellName.ifBlank { "Custom ellipsoid" }, a = a, invF = invF) else null

        // The projection. The average latitude and projection height are shared by both kinds;
        // a blank projection height means zero.
        val avgLat = buildAngle("avgLat", averageLat) ?: 0.0
        // A blank height quietly becomes 0 with no error. A bad average latitude is recorded under
        // "avgLat" but still falls back to 0.0, so the errors map is what makes build return null.
        val projHeight = if (projectionHeight.isBlank()) 0.0
            else reqNumber("projH", projectionHeight, "the projection height") ?: 0.0
        val projectionDef: ProjectionDef? = when (projection) {
            // In UTM mode the central meridian, origin, scale and false offsets are not validated
            // at all, so bad text in those hidden fields does not block saving.
            ProjectionChoice.UTM -> {
                val z = zone.trim().toIntOrNull()
                // Text such as "0", "61", "3.5" or "abc" fails here, because toIntOrNull rejects
                // decimals and the range is inclusive.
                if (z == null || z !in 1..60) {
                    errors["zone"] = "UTM zone must be 1 to 60"; null
                } else ProjectionDef.Utm(
                    zone = z, north = north,
                    averageLatitudeDeg = avgLat,
                    projectionHeightM = projHeight,
                )
            }
            ProjectionChoice.TM -> {
                val cm = buildAngle("cm", centralMeridian)
                val lat0 = buildAngle("lat0", originLat)
                val k0 = reqNumber("k0", scale, "the scale factor")
                val fe = reqNumber("fe", falseEasting, "the false easting")
                val fn = reqNumber("fn", falseNorthing, "the false northing")
                // For example, 0.9996 passes, while 0.4 and 1.6 record an error here.
                if (k0 != null && (k0 < 0.5 || k0 > 1.5)) errors["k0"] = "Scale factor should be close to 1 (0.5 to 1.5)"
                // The key check is needed because the k0 range error leaves k0 non-null, and NaN
                // values also come back non-null with their errors recorded.
                if (cm != null && lat0 != null && k0 != null && fe != null && fn != null &&
                    errors.keys.none { it in setOf("cm", "lat0", "k0", "fe", "fn") }
                ) ProjectionDef.TransverseMercator(
                    cm, lat0, k0, fe, fn,
                    averageLatitudeDeg = avgLat,
                    projectionHeightM = projHeight,
                ) else null
            }
        }

        // The datum transform. Magnitude ranges block absurd inputs up front.
        val datumDef: DatumTransformDef = when (datum) {
            DatumChoice.NONE -> DatumTransformDef.None
            DatumChoice.THREE -> {
                // A failed field falls back to 0.0 so a definition can still be built. The
                // recorded error makes the null check at the end discard it. For example,
                // "-150000" exceeds the 100000 m limit.
                val TX = reqRange("tx", tx, "translation X", TRANSLATION_LIMIT_M, "m")
                val TY = reqRange("ty", ty, "translation Y", TRANSLATION_LIMIT_M, "m")
                val TZ = reqRange("tz", tz, "translation Z", TRANSLATION_LIMIT_M, "m")
                DatumTransformDef.ThreeParameter(TX ?: 0.0, TY ?: 0.0, TZ ?: 0.0, direction = direction)
            }
            DatumChoice.SEVEN -> {
                // The seven-parameter path checks the same translations as the three-parameter
                // path and adds the rotations, within 3600 arc-seconds each, and the scale, within
                // 1000 ppm.
                val TX = reqRange("tx", tx, "translation X", TRANSLATION_LIMIT_M, "m")
                val TY = reqRange("ty", ty, "translation Y", TRANSLATION_LIMIT_M, "m")
                val TZ = reqRange("tz", tz, "translation Z", TRANSLATION_LIMIT_M, "m")
                val RX = reqRange("rx", rx, "rotation X", ROTATION_LIMIT_ARCSEC, "arc-sec")
                val RY = reqRange("ry", ry, "rotation Y", ROTATION_LIMIT_ARCSEC, "arc-sec")
                val RZ = reqRange("rz", rz, "rotation Z", ROTATION_LIMIT_ARCSEC, "arc-sec")
                val PPM = reqRange("ppm", scalePpm, "the scale", SCALE_LIMIT_PPM, "ppm")
                DatumTransformDef.SevenParameter(
                    helmert = Helmert(
                        txM = TX ?: 0.0, tyM = TY ?: 0.0, tzM = TZ ?: 0.0,
                        rxArcSec = RX ?: 0.0, ryArcSec = RY ?: 0.0, rzArcSec = RZ ?: 0.0,
                        scalePpm = PPM ?: 0.0, convention = convention,
                    ),
                    direction = direction,
                )
            }
        }

        // The adjustment. Each offset is required and range-checked.
        val hAdjDef: HorizontalAdjustment =
            if (hAdj == HAdjChoice.TRANSLATION)
                // A blank or out-of-range offset becomes 0.0 here, and the error recorded by
                // reqRange keeps this placeholder from being returned.
                HorizontalAdjustment.Translation(
                    reqRange("dE", dE, "the easting offset", ADJUSTMENT_LIMIT_M, "m") ?: 0.0,
                    reqRange("dN", dN, "the northing offset", ADJUSTMENT_LIMIT_M, "m") ?: 0.0,
                )
            else HorizontalAdjustment.None
        // The height offset follows the same blank, number and range rules as the horizontal
        // offsets.
        val vAdjDef: VerticalAdjustment =
            if (vAdj == VAdjChoice.CONSTANT)
                VerticalAdjustment.ConstantOffset(reqRange("dZ", dZ, "the height offset", ADJUSTMENT_LIMIT_M, "m") ?: 0.0)
            else VerticalAdjustment.None

        // The datum and adjustment parts are never null, so their failures reach this point only
        // through the errors map.
        if (errors.isNotEmpty() || ellipsoid == null || projectionDef == null) return null

        // id and version come from the caller, which lets the screen save a copy or a new version
        // without changing the form.
        return CoordinateSystemDef(
            id = id, name = csName.trim(), version = version,
            ellipsoid = ellipsoid, projection = projectionDef,
            datum = datumDef, horizontal = hAdjDef, vertical = vAdjDef,
        )
    }

    // ── Field validation helpers ────────────────────────────────────────────────────────────────

    /** A required angle; a parse error is recorded under [key]. */
    private fun buildAngle(key: String, input: AngleInput): Double? {
        // An angle parse failure stores the message from AngleInput under the given key, and the
        // caller decides what fallback to use.
        return when (val r = input.parse()) {
            is AngleParse.Ok -> r.degrees
            is AngleParse.Err -> { errors[key] = r.message; null }
        }
    }

    private fun reqNumber(key: String, value: String, label: String): Double? {
        val n = value.trim().toDoubleOrNull()
        if (n == null || n.isNaN() || n.isInfinite()) errors[key] = "Enter a valid number for $label"
        return n
    }

    /** A required number with a magnitude range; blank is an error. */
    private fun reqRange(key: String, value: String, label: String, limit: Double, unit: String): Double? {
        // A blank value gets its own message, so a user who means zero is told to type 0.
        if (value.isBlank()) { errors[key] = "Enter $label (0 if it is zero)"; return null }
        val n = reqNumber(key, value, label) ?: return null
        // The limit is inclusive. For example, a translation of exactly 100000 m passes, and
        // 100000.1 is rejected.
        if (abs(n) > limit) {
            errors[key] = "$label is out of range (at most $limit $unit)"; return null
        }
        return n
    }

    /** A compact numeric string for a Double (no trailing ".0" for whole values). */
    private fun num(d: Double): String =
        if (d == 0.0) "0" else BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()

    /** A plain-English note describing the chosen direction and rotation convention. */
    fun getConventionNote(): String? {
        // With no datum transform there is nothing to describe, so the screen gets null.
        if (datum == DatumChoice.NONE) return null
        val fromTo = if (direction == TransformDirection.WGS84_TO_LOCAL) "WGS 84 to the local datum" else "the local datum to WGS 84"
        // Only the seven-parameter case mentions the rotation convention, because the
        // three-parameter transform has no rotations.
        return if (datum == DatumChoice.SEVEN)
            "Parameters are applied from $fromTo, with ${if (convention == RotationConvention.POSITION_VECTOR) "position-vector" else "coordinate-frame"} rotations."
        else "Translations are applied from $fromTo."
    }

    companion object {
        /**
         * These limits are in the fields' own units: metres for translations, arc-seconds for
         * rotations (3600 is one degree), ppm for scale, and metres for adjustments.
         */
        const val TRANSLATION_LIMIT_M = 100_000.0
        const val ROTATION_LIMIT_ARCSEC = 3_600.0
        const val SCALE_LIMIT_PPM = 1_000.0
        const val ADJUSTMENT_LIMIT_M = 1E7
    }
}
