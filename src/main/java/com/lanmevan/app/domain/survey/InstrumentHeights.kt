package com.lanmevan.app.domain.survey

import java.util.Locale

/**
 * Resolves and reasons about the instrument (antenna) height.
 *
 * Pure, device-free — the ground elevation is `antenna elevation − instrument height`.
 *
 * Precedence is simply: a project override, when one is set, beats the global default; otherwise the
 * global default applies.
 */
object InstrumentHeights {

    /** Sanity cap for a typed height, in metres. */
    const val MAX_M = 10.0

    /** Effective height = the project's own value when it has one, else the global default. */
    fun resolve(globalDefaultM: Double, projectOverrideM: Double?): InstrumentHeight =
        InstrumentHeight(
            effectiveM = projectOverrideM ?: globalDefaultM,
            projectOverrideM = projectOverrideM,
            globalDefaultM = globalDefaultM,
        )

    /**
     * Parses a typed height into metres, or null when it isn't a usable value. Accepts a decimal comma
     * — `1,500` — and clamps nothing: an absurd number is rejected rather than silently truncated.
     */
    fun parse(text: String): Double? {
        // Only the comma is swapped, so "1,500" becomes 1.5, not 1500, and "1.500,0" fails to
        // parse.
        val value = text.trim().replace(',', '.').toDoubleOrNull() ?: return null
        if (value.isNaN() || value.isInfinite()) return null
        // Both bounds are inclusive, so 0.0 and 10.0 are accepted, while 10.001 is rejected rather
        // than clamped.
        if (value < 0.0 || value > MAX_M) return null
        return value
    }

    /** Renders a height for display/print, always with three decimals, e.g. "1.500 m". */
    fun format(m: Double): String = String.format(Locale.US, "%.3f m", m)

    /**
     * The human statement of a height change.
     */
    fun changeMessage(fromM: Double, toM: Double): String =
        "Instrument height changed from ${format(fromM)} to ${format(toM)}. " +
            "Points measured from now on use the new height; points already saved keep theirs."

    /**
     * The ground elevation: [antennaElevationM] minus [instrumentHeightM].
     */
    fun groundElevation(antennaElevationM: Double, instrumentHeightM: Double): Double =
        antennaElevationM - instrumentHeightM
}
