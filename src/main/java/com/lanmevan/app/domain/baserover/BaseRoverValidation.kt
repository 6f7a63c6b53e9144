/*
 * Collects every start-blocking message for base or rover rather than stopping at the first,
 * pulling coordinate checks from BaseCoordinateSafety and radio checks from RadioValidation.
 */
package com.lanmevan.app.domain.baserover

/**
 * Pure start-gate validation for base and rover:
 * each returns human-readable reasons it cannot start; empty = ready.
 */
object BaseRoverValidation {
    fun baseErrors(
        c: BaseConfig,
        caps: RadioCapabilities,
        currentAcknowledged: Boolean,
    ): List<String> {
        val out = mutableListOf<String>()
        if (c.receiverName == null) out += "Connect the base receiver."
        out += BaseCoordinateSafety.errors(c.coordinate, currentAcknowledged)
        val h = c.antennaHeightM
        // A null height and any value outside the inclusive 0..10 m range share one message; 10.0
        // passes, 10.01 fails.
        if (h == null || h !in 0.0..10.0) {
            out += "Enter an antenna height (0 to 10.0 m)."
        }
        out += RadioValidation.errors(c.radio, caps)
        return out
    }

    fun roverErrors(
        c: RoverConfig,
        caps: RadioCapabilities,
        base: RadioSettings?,
    ): List<String> {
        val out = mutableListOf<String>()
        if (c.receiverName == null) out += "Connect the rover receiver."
        // Radio checks apply only to internal UHF: an NTRIP rover needs just a receiver, and a
        // null base skips the match check.
        if (c.source == CorrectionSource.INTERNAL_UHF) {
            out += RadioValidation.errors(c.radio, caps)
            if (base != null && RadioValidation.mismatches(base, c.radio).isNotEmpty()) {
                out += "Radio settings do not match the base."
            }
        }
        return out
    }
}
