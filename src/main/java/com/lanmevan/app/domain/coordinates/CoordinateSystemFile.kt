package com.lanmevan.app.domain.coordinates

import org.json.JSONException
import org.json.JSONObject

/**
 * A coordinate system as a readable, transferable JSON interchange file.
 *
 * ### Why JSON, with angles in degrees
 * The file carries the projection geometry: ellipsoid, central meridian, origin latitude,
 * scale factor, false easting and northing, datum transformation and adjustments. For a custom
 * system these cannot be inferred from a name. JSON is human-inspectable, standard, and carries
 * structure.
 *
 * Angles are written in **degrees** so a surveyor can open the file and read it without
 * conversion.
 *
 * The format is versioned. A file written by a *newer* LanmeVan is rejected with a message that
 * says so, instead of being half-read.
 *
 * ### Trust boundary
 * A coordinate-system file is data from the outside world, so reading one is an input boundary.
 * [decode] validates it and never throws on a bad file: the result is a [Result], because
 * "this file is not a coordinate system" is an expected outcome, not a bug.
 */
object CoordinateSystemFile {

    /** The schema version this writer emits, and the only version read. */
    const val VERSION = 1

    /** The file extension. */
    const val EXTENSION = "lanmevan-crs"

    /** The format tag written to, and required in, every file. */
    const val FORMAT = "LanmeVan Coordinate System"

    /** [name] reduced to a filesystem-safe stem, with [EXTENSION] appended. */
    fun fileNameFor(name: String): String {
        // Runs of characters outside letters, digits, dot, underscore and hyphen collapse to one
        // underscore, then edge underscores are dropped. For example, "  Zone 5 (local) " becomes
        // "Zone_5_local".
        val stem = name.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
        // A name made only of disallowed characters, such as "***", leaves an empty stem, so a
        // fixed fallback stem is used.
        return "${stem.ifEmpty { "coordinate-system" }}.$EXTENSION"
    }

    /** Serialises [def] to the interchange JSON. */
    fun encode(def: CoordinateSystemDef, exportedAtMs: Long? = null): String {
        // The "units" block only records the fixed units. Decode never reads it, so numbers are
        // always taken as metres, degrees, arc-seconds and ppm.
        val cs = JSONObject().apply {
            put("name", def.name)
            put(
                "units",
                JSONObject()
                    .put("linear", "metre")
                    .put("angle", "degree")
                    .put("rotation", "arc-second")
                    .put("scale", "ppm"),
            )
            // "positiveDirection" is written as a constant and is not read back on import.
            put(
                "ellipsoid",
                JSONObject()
                    .put("name", def.ellipsoid.name)
                    .put("semiMajorAxisM", def.ellipsoid.a)
                    .put("inverseFlattening", def.ellipsoid.invF)
                    .put("positiveDirection", "NORTH_EAST"),
            )
            put(
                "projection",
                when (val p = def.projection) {
                    is ProjectionDef.TransverseMercator -> JSONObject()
                        .put("type", "TRANSVERSE_MERCATOR")
                        .put("centralMeridianDeg", p.centralMeridianDeg)
                        .put("originLatitudeDeg", p.originLatitudeDeg)
                        .put("scaleFactor", p.scaleFactor)
                        .put("falseEastingM", p.falseEasting)
                        .put("falseNorthingM", p.falseNorthing)
                        .put("averageLatitudeDeg", p.averageLatitudeDeg)
                        .put("projectionHeightM", p.projectionHeightM)
                    is ProjectionDef.Utm -> JSONObject()
                        .put("type", "UTM")
                        .put("zone", p.zone)
                        .put("north", p.north)
                        .put("averageLatitudeDeg", p.averageLatitudeDeg)
                        .put("projectionHeightM", p.projectionHeightM)
                },
            )
            put(
                "datum",
                when (val d = def.datum) {
                    // NONE is written as an object with a type, not omitted, because decode
                    // requires every section to be present.
                    DatumTransformDef.None -> JSONObject().put("type", "NONE")
                    is DatumTransformDef.ThreeParameter -> JSONObject()
                        .put("type", "THREE_PARAMETER")
                        .put("direction", d.direction.name)
                        .put("translationXM", d.txM)
                        .put("translationYM", d.tyM)
                        .put("translationZM", d.tzM)
                    is DatumTransformDef.SevenParameter -> JSONObject()
                        .put("type", "SEVEN_PARAMETER")
                        .put("direction", d.direction.name)
                        .put("rotationConvention", d.helmert.convention.name)
                        .put("translationXM", d.helmert.txM)
                        .put("translationYM", d.helmert.tyM)
                        .put("translationZM", d.helmert.tzM)
                        .put("rotationXArcSec", d.helmert.rxArcSec)
                        .put("rotationYArcSec", d.helmert.ryArcSec)
                        .put("rotationZArcSec", d.helmert.rzArcSec)
                        .put("scalePpm", d.helmert.scalePpm)
                },
            )
            put(
                "horizontalAdjustment",
                when (val a = def.horizontal) {
                    HorizontalAdjustment.None -> JSONObject().put("type", "NONE")
                    is HorizontalAdjustment.Translation -> JSONObject()
                        .put("type", "TRANSLATION")
                        .put("eastingOffsetM", a.dEasting)
                        .put("northingOffsetM", a.dNorthing)
                },
            )
            put(
                "verticalAdjustment",
                when (val a = def.vertical) {
                    VerticalAdjustment.None -> JSONObject().put("type", "NONE")
                    is VerticalAdjustment.ConstantOffset -> JSONObject()
                        .put("type", "CONSTANT")
                        .put("heightOffsetM", a.dz)
                },
            )
        }
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("coordinateSystem", cs)
        // Metadata is written only when a timestamp is given. Decode ignores it, so it never
        // affects an import.
        if (exportedAtMs != null) {
            root.put(
                "metadata",
                JSONObject()
                    .put("exportedBy", "LanmeVan")
                    .put("exportedAtEpochMs", exportedAtMs),
            )
        }
        // Indented output keeps the file readable in a text editor.
        return root.toString(2)
    }

    /**
     * Outcome of [decode]: a usable [Ok] definition or a [Rejected] result with a human reason.
     * Decoding an untrusted file is an expected result, not a throw.
     */
    sealed interface Result {
        data class Ok(val definition: CoordinateSystemDef) : Result
        data class Rejected(val reason: String) : Result
    }

    /** Parses+validates interchange JSON into a definition. Never throws; returns [Result.Rejected]. */
    fun decode(text: String): Result {
        // The constructor throws JSONException for malformed text and also for valid JSON that is
        // not an object, such as an array.
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return reject("This is not a LanmeVan coordinate system file (it could not be read as JSON).")
        }
        // Problem carries a user-facing message. The JSON and argument failures are wrapped so
        // their detail still reaches the user.
        return try {
            read(root)
        } catch (p: Problem) {
            reject(p.message ?: "The file is not valid.")
        } catch (e: JSONException) {
            reject("The file is damaged or incomplete: ${e.message}")
        } catch (e: IllegalArgumentException) {
            reject("A value in the file is not allowed: ${e.message}")
        }
    }

    private fun read(root: JSONObject): Result {
        // optString yields "" for a missing key, so a file without a format tag is refused here
        // too.
        if (root.optString("format") != FORMAT) {
            throw Problem("This is not a LanmeVan coordinate system file.")
        }
        // `version` must be an integer JSON number. `optInt` would silently turn 2.7 into v2 and
        // accept "2", so the raw value is checked before it is read.
        if (!root.has("version") || root.opt("version") !is Int) {
            throw Problem("The file has no valid version number.")
        }
        val version = root.getInt("version")
        // Zero and negative versions are refused. Only 1..VERSION is read.
        if (version < 1) throw Problem("Unsupported file version $version.")
        if (version > VERSION) {
            throw Problem(
                "This file was made by a newer LanmeVan (file version $version). " +
                    "Update LanmeVan to import it.",
            )
        }
        // Null both when the key is absent and when it holds something other than an object.
        val cs = root.optJSONObject("coordinateSystem")
            ?: throw Problem("The file has no coordinate system in it.")

        // The name is stored trimmed, and the 120-character limit applies after trimming.
        val name = cs.optString("name").trim()
        if (name.isEmpty()) throw Problem("The coordinate system has no name.")
        if (name.length > 120) throw Problem("The coordinate system name is too long.")

        val ellipsoidObj = section(cs, "ellipsoid")
        // The ellipsoid name is optional because text() only insists on "type" keys. A blank name
        // becomes "Custom ellipsoid".
        val ellipsoid = Ellipsoid(
            name = text(ellipsoidObj, "name").ifBlank { "Custom ellipsoid" },
            a = num(ellipsoidObj, "semiMajorAxisM", "ellipsoid semi-major axis"),
            invF = num(ellipsoidObj, "inverseFlattening", "ellipsoid inverse flattening"),
        )
        // A semi-major axis outside 6,000–7,000 km is not a real Earth ellipsoid; this catches a
        // typo or a wrong unit before it becomes a silently-wrong transform.
        if (ellipsoid.a !in 6_000_000.0..7_000_000.0) {
            throw Problem(
                "The ellipsoid semi-major axis (${ellipsoid.a} m) is not plausible for a " +
                    "planet-sized ellipsoid.",
            )
        }

        val projectionObj = section(cs, "projection")
        val projection = when (val type = text(projectionObj, "type")) {
            "TRANSVERSE_MERCATOR" -> {
                // Average latitude and projection height default to 0 when absent or null. Every
                // other projection number is required.
                val averageLatitudeDeg = num(projectionObj, "averageLatitudeDeg", "average latitude", default = 0.0)
                val projectionHeightM = num(projectionObj, "projectionHeightM", "projection height", default = 0.0)
                val scaleFactor = num(projectionObj, "scaleFactor", "scale factor")
                // The allowed range is (0, 1.5]: zero and negative factors are refused, and
                // exactly 1.5 is accepted.
                if (scaleFactor <= 0.0 || scaleFactor > 1.5) {
                    throw Problem("The scale factor ($scaleFactor) must be greater than 0 and no more than 1.5.")
                }
                val centralMeridianDeg = num(projectionObj, "centralMeridianDeg", "central meridian")
                val originLatitudeDeg = num(projectionObj, "originLatitudeDeg", "origin latitude")
                if (centralMeridianDeg !in -180.0..180.0) {
                    throw Problem("The central meridian must be between -180 and 180 degrees.")
                }
                if (originLatitudeDeg !in -90.0..90.0) {
                    throw Problem("The origin latitude must be between -90 and 90 degrees.")
                }
                if (averageLatitudeDeg !in -90.0..90.0) {
                    throw Problem("The average latitude must be between -90 and 90 degrees.")
                }
                // The height is accepted within ±100 km of the ellipsoid.
                if (kotlin.math.abs(projectionHeightM) > 100_000.0) {
                    throw Problem("The projection height is not plausible.")
                }
                ProjectionDef.TransverseMercator(
                    centralMeridianDeg = centralMeridianDeg,
                    originLatitudeDeg = originLatitudeDeg,
                    scaleFactor = scaleFactor,
                    falseEasting = num(projectionObj, "falseEastingM", "false easting"),
                    falseNorthing = num(projectionObj, "falseNorthingM", "false northing"),
                    averageLatitudeDeg = averageLatitudeDeg,
                    projectionHeightM = projectionHeightM,
                )
            }
            "UTM" -> {
                // Same rule as for version: the zone must be an integer JSON number, so 33.0 or
                // "33" is refused. The zone's range is not checked here.
                if (!projectionObj.has("zone") || projectionObj.opt("zone") !is Int) {
                    throw Problem("The UTM zone is missing or not a whole number.")
                }
                ProjectionDef.Utm(
                    zone = projectionObj.getInt("zone"),
                    north = projectionObj.optBoolean("north", true),
                    averageLatitudeDeg = num(projectionObj, "averageLatitudeDeg", "average latitude", default = 0.0),
                    projectionHeightM = num(projectionObj, "projectionHeightM", "projection height", default = 0.0),
                )
            }
            else -> throw Problem("Unknown projection type \"$type\".")
        }

        val datumObj = section(cs, "datum")
        val datum = when (val type = text(datumObj, "type")) {
            "NONE" -> DatumTransformDef.None
            "THREE_PARAMETER" -> DatumTransformDef.ThreeParameter(
                direction = enum(datumObj, "direction"),
                txM = translation(datumObj, "translationXM"),
                tyM = translation(datumObj, "translationYM"),
                tzM = translation(datumObj, "translationZM"),
            )
            "SEVEN_PARAMETER" -> {
                // Rotations and scale are read and range-checked before the translations, so a bad
                // rotation is reported even if a translation is also bad.
                val direction = enum<TransformDirection>(datumObj, "direction")
                val convention = enum<RotationConvention>(datumObj, "rotationConvention")
                val rx = num(datumObj, "rotationXArcSec", "rotation X")
                val ry = num(datumObj, "rotationYArcSec", "rotation Y")
                val rz = num(datumObj, "rotationZArcSec", "rotation Z")
                val ppm = num(datumObj, "scalePpm", "scale")
                // Rotations are arc-seconds; anything beyond a degree is not a datum shift.
                if (listOf(rx, ry, rz).any { kotlin.math.abs(it) > 3600.0 }) {
                    throw Problem(
                        "A rotation is larger than one degree, which is not a datum shift. " +
                            "Rotations are in arc-seconds.",
                    )
                }
                // 1000 ppm is a scale change of 0.1%.
                if (kotlin.math.abs(ppm) > 1000.0) {
                    throw Problem("The scale ($ppm ppm) is not plausible. It is in parts per million.")
                }
                DatumTransformDef.SevenParameter(
                    helmert = Helmert(
                        txM = translation(datumObj, "translationXM"),
                        tyM = translation(datumObj, "translationYM"),
                        tzM = translation(datumObj, "translationZM"),
                        rxArcSec = rx,
                        ryArcSec = ry,
                        rzArcSec = rz,
                        scalePpm = ppm,
                        convention = convention,
                    ),
                    direction = direction,
                )
            }
            else -> throw Problem("Unknown datum transformation type \"$type\".")
        }

        // Offsets only need to be finite numbers; no plausibility range is applied.
        val horizontalObj = section(cs, "horizontalAdjustment")
        val horizontal = when (val type = text(horizontalObj, "type")) {
            "NONE" -> HorizontalAdjustment.None
            "TRANSLATION" -> HorizontalAdjustment.Translation(
                dEasting = num(horizontalObj, "eastingOffsetM", "easting offset"),
                dNorthing = num(horizontalObj, "northingOffsetM", "northing offset"),
            )
            else -> throw Problem("Unknown horizontal adjustment \"$type\".")
        }

        val verticalObj = section(cs, "verticalAdjustment")
        val vertical = when (val type = text(verticalObj, "type")) {
            "NONE" -> VerticalAdjustment.None
            "CONSTANT" -> VerticalAdjustment.ConstantOffset(num(verticalObj, "heightOffsetM", "height offset"))
            else -> throw Problem("Unknown vertical adjustment \"$type\".")
        }

        return Result.Ok(
            CoordinateSystemDef(
                name = name,
                ellipsoid = ellipsoid,
                projection = projection,
                datum = datum,
                horizontal = horizontal,
                vertical = vertical,
            ),
        )
    }

    // --- helpers ---------------------------------------------------------------------------

    /** A parse problem, raised and turned into a [Result.Rejected] with this message. */
    private class Problem(message: String) : RuntimeException(message)

    private fun reject(reason: String) = Result.Rejected(reason)

    /**
     * A section that is absent and one that is not an object are both reported as missing.
     */
    private fun section(json: JSONObject, key: String): JSONObject =
        json.optJSONObject(key) ?: throw Problem("The \"$key\" section is missing.")

    /**
     * Only keys named "type" are mandatory here. Any other key returns "" when absent. optString
     * also turns a non-string value into its text, so a numeric type ends up as an unknown type.
     */
    private fun text(json: JSONObject, key: String): String {
        val v = json.optString(key, "").trim()
        if (v.isEmpty() && key == "type") throw Problem("A \"type\" is missing.")
        return v
    }

    /**
     * A finite number. `opt` (not `optDouble`) so a string or boolean is refused rather than
     * coerced, and `NaN`/infinity are refused explicitly.
     */
    private fun num(json: JSONObject, key: String, what: String, default: Double? = null): Double {
        // An explicit JSON null counts as absent, so it receives the default or the "missing"
        // message.
        if (!json.has(key) || json.isNull(key)) {
            return default ?: throw Problem("The $what is missing.")
        }
        val v = json.opt(key)
        // Any JSON numeric form (integer or fractional) is accepted and widened to Double.
        if (v !is Number) throw Problem("The $what is not a number.")
        val d = v.toDouble()
        if (d.isNaN() || d.isInfinite()) throw Problem("The $what is not a finite number.")
        return d
    }

    /**
     * A datum translation, in metres, refused beyond 1,000 km so that a mistyped value is
     * stopped at the import boundary.
     */
    private fun translation(json: JSONObject, key: String): Double {
        // This builds the label from the key. For example, "translationXM" gives "translation X",
        // so the message reads "The translation X is missing."
        val v = num(json, key, "translation ${key.removePrefix("translation").removeSuffix("M")}")
        // The limit is 1,000 km on each axis, applied to the absolute value.
        if (kotlin.math.abs(v) > 1_000_000.0) {
            throw Problem("A translation ($v m) is not plausible for a datum shift.")
        }
        return v
    }

    /**
     * Matching is exact and case-sensitive against the constant name, which is what encode writes.
     * "north_east" would be refused where "NORTH_EAST" is accepted.
     */
    private inline fun <reified T : Enum<T>> enum(json: JSONObject, key: String): T {
        // A missing key yields "", which matches no constant and produces the "not recognised"
        // message.
        val raw = json.optString(key, "")
        return enumValues<T>().firstOrNull { it.name == raw }
            ?: throw Problem("The \"$key\" value \"$raw\" is not recognised.")
    }
}
