package com.lanmevan.app.domain.coordinates

/**
 * The 3D datum/grid transformation between WGS84 (ECEF, from the GNSS) and the **local collection
 * datum** (ECEF, before projection). Applied in geocentric Cartesian space — *not* to projected
 * grid coordinates.
 */
public sealed interface DatumTransformDef {
    /** No shift — WGS84 coordinates pass straight to the projection. */
    public data object None : DatumTransformDef

    /** 3-parameter (translation only) transform. */
    public data class ThreeParameter(
        val txM: Double,
        val tyM: Double,
        val tzM: Double,
        val direction: TransformDirection = TransformDirection.WGS84_TO_LOCAL,
    ) : DatumTransformDef

    /** 7-parameter Helmert transform. */
    public data class SevenParameter(
        val helmert: Helmert,
        val direction: TransformDirection = TransformDirection.WGS84_TO_LOCAL,
    ) : DatumTransformDef

    /**
     * The label carries neither parameters nor direction, so different sets of the same kind share
     * it. A new variant must add a branch, since the when has no else.
     */
    public val label: String get() = when (this) {
        is None -> "None"
        is ThreeParameter -> "3 parameters"
        is SevenParameter -> "7 parameters"
    }
}
