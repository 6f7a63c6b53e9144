package com.lanmevan.app.domain.cad

import com.lanmevan.app.domain.coordinates.CoordinateTransformer

/**
 * Converts drawing points to project-grid eastings/northings, and refuses whenever a plausible
 * but wrong answer could come out:
 *
 * - [CadCrsChoice.Unknown] refuses: the drawing's coordinates cannot be placed on the ground.
 * - Unknown [CadUnits] refuse: a scale is never a safe default.
 * - A missing project refuses: there is no grid to convert into.
 *
 * Every refusal names the condition, so the caller can say what to do next.
 */
class CadCoordinateConverter(
    private val choice: CadCrsChoice,
    private val units: CadUnits,
    /** The project's transformer, or null when the project has no coordinate system. */
    private val project: CoordinateTransformer?,
) {
    /** The selected system's transformer, built once. */
    private val other: CoordinateTransformer? = (choice as? CadCrsChoice.Other)?.let {
        CoordinateTransformer(it.system)
    }

    fun toProject(p: CadPoint): CadConversion {
        if (!p.isFinite) return CadConversion.Refused("That coordinate is not valid.")
        // Checked before the coordinate system choice, so a missing project is reported before
        // anything else.
        if (project == null) {
            return CadConversion.Refused("Open a project with a coordinate system first.")
        }
        if (choice == CadCrsChoice.Unknown) {
            return CadConversion.Refused(
                "The drawing's coordinate system is unknown, so its coordinates cannot be " +
                    "used as survey positions. Say whether they are in the project's system " +
                    "or choose their coordinate system.",
            )
        }

        if (choice == CadCrsChoice.SameAsProject) {
            if (units == CadUnits.UNKNOWN) {
                return CadConversion.Refused(
                    "Set the drawing units first: without them the scale would be a guess.",
                )
            }
            val project = CadGeoreference.ProjectGrid(units)
                .toProject(p.x, p.y)
                ?: return CadConversion.Refused("That coordinate cannot be converted.")
            return CadConversion.Ok(project.first, project.second)
        }

        // Unknown and SameAsProject have both returned above, so this cast cannot fail.
        val choice = choice as CadCrsChoice.Other
        val unit = units.metres
            ?: return CadConversion.Refused(
                "Set the drawing units first: without them the scale would be a guess.",
            )
        val xm = p.x * unit
        val ym = p.y * unit
        // A finite coordinate times the unit factor can still overflow; x = 1e308 with a factor of
        // 10 gives infinity.
        if (!xm.isFinite() || !ym.isFinite()) {
            return CadConversion.Refused("That coordinate cannot be converted.")
        }

        val geo = try {
            // other is non-null here because it was built from this same Other choice.
            other!!.inverse(p.x * unit, p.y * unit, 0.0)
        } catch (e: RuntimeException) {
            return CadConversion.Refused(
                "That coordinate is outside what ${choice.system.name} can convert.",
            )
        }
        // Catches NaN or out-of-range angles that the transformer returns without throwing.
        if (!geo.latDeg.isFinite() || !geo.lonDeg.isFinite() ||
            geo.latDeg !in -90.0..90.0 || geo.lonDeg !in -180.0..180.0
        ) {
            return CadConversion.Refused(
                "That coordinate is outside the selected coordinate system.",
            )
        }

        val e = try {
            project.forward(geo.latDeg, geo.lonDeg, 0.0)
        } catch (e: RuntimeException) {
            return CadConversion.Refused(
                "That coordinate cannot be converted to the project system.",
            )
        }
        // The forward step can also return non-finite values instead of throwing.
        if (!e.easting.isFinite() || !e.northing.isFinite()) {
            return CadConversion.Refused(
                "That coordinate cannot be converted to the project system.",
            )
        }
        return CadConversion.Ok(e.easting, e.northing)
    }
}
