package com.lanmevan.app.domain.cad

/**
 * What converting a drawing point to a project position produced.
 *
 * A refusal carries a reason in words, because the answers are different things the surveyor
 * must do ("choose the coordinate system", "set the units"). The reason is the message to show,
 * not a code to map.
 */
sealed interface CadConversion {
    /**
     * The converter returns this only after every one of its refusal checks has passed.
     */
    data class Ok(val easting: Double, val northing: Double) : CadConversion

    data class Refused(val reason: String) : CadConversion
}
