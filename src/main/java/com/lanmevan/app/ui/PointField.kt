package com.lanmevan.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanmevan.app.domain.cogo.CogoPoint
import java.util.Locale

/**
 * Observable easting/northing/elevation/name fields for a point, with commit-time validation.
 * Editing the strings never moves anything until [toPoint] is called at the action that uses
 * the values.
 */
class PointField(name: String = "", e: String = "", n: String = "", z: String = "") {
    var label by mutableStateOf(name)
    var easting by mutableStateOf(e)
    var northing by mutableStateOf(n)
    var elevation by mutableStateOf(z)

    fun set(p: CogoPoint) {
        // A point without a name shows a blank label.
        label = p.name ?: ""
        easting = "%.4f".format(Locale.US, p.easting)
        northing = "%.4f".format(Locale.US, p.northing)
        // A missing or non-finite elevation leaves the Z field blank rather than
        // showing `NaN` or `Infinity`.
        val z = p.elevation
        elevation = if (z == null || z.isInfinite() || z.isNaN()) "" else "%.4f".format(Locale.US, z)
    }

    /** Set the fields from raw coordinate values; a null value leaves its field blank. */
    fun setRaw(
        e: Double?,
        n: Double?,
        z: Double?,
        name: String = "",
    ) {
        label = name
        easting = e?.let { "%.4f".format(Locale.US, it) } ?: ""
        northing = n?.let { "%.4f".format(Locale.US, it) } ?: ""
        elevation = z?.let { "%.4f".format(Locale.US, it) } ?: ""
    }

    /**
     * Surrounding whitespace is ignored: "  12.5 " parses as 12.5, while "" or "abc" give null.
     */
    val e: Double?
        get() = easting.trim().toDoubleOrNull()
    val n: Double?
        get() = northing.trim().toDoubleOrNull()

    /** Z, or null means absent/blank. Unparseable text is invalid, not merely missing. */
    val z: Double?
        get() = elevation.trim().toDoubleOrNull()

    /** True when Z has text but does not parse as a number — surfaced as an error, not dropped. */
    val zInvalid: Boolean
        get() = elevation.isNotBlank() && z == null

    /**
     * A blank Z still counts as filled. Only Z text that fails to parse blocks it, matching the
     * checks in toPoint().
     */
    val filled: Boolean
        get() = e != null && n != null && !zInvalid

    /** The point, or null if easting/northing are unusable or Z is present but unparseable. */
    fun toPoint(): CogoPoint? {
        val east = e ?: return null
        val north = n ?: return null
        if (zInvalid) return null
        // A blank label becomes a null name rather than an empty one.
        return CogoPoint(east, north, z, label.ifBlank { null })
    }
}
