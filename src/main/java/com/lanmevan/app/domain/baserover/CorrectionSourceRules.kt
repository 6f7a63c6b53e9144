package com.lanmevan.app.domain.baserover

/**
 * Exclusive correction sourcing: the internal-UHF source can only be
 * selected once NTRIP is stopped; NTRIP can always be selected.
 */
object CorrectionSourceRules {
    const val STOP_NTRIP_FIRST =
        "Disconnect NTRIP/CORS before using the internal UHF radio: only one correction source may feed the rover."

    /**
     * Example: INTERNAL_UHF with ntripActive true gives false; every other combination gives true.
     */
    fun canSelect(target: CorrectionSource, ntripActive: Boolean): Boolean =
        target != CorrectionSource.INTERNAL_UHF || !ntripActive
}
