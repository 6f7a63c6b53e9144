package com.lanmevan.app.domain.cad

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef

/**
 * What the surveyor decided the drawing's coordinates mean.
 *
 * There is no default that is safe to assume, so nothing converts until this is set explicitly.
 */
sealed interface CadCrsChoice {
    /** The drawing deliberately uses the project's coordinate system. */
    data object SameAsProject : CadCrsChoice

    /** The drawing uses some other coordinate system. */
    data class Other(val system: CoordinateSystemDef) : CadCrsChoice

    /**
     * The drawing's coordinates cannot be placed on the ground at all. Conversion refuses to let
     * them become survey positions.
     */
    data object Unknown : CadCrsChoice
}
