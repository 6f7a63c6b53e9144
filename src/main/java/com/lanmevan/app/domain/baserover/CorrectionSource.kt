package com.lanmevan.app.domain.baserover

/** Where the rover gets its RTK corrections. */
enum class CorrectionSource(val label: String) {
    NTRIP("NTRIP / CORS"),
    /**
     * Only this source makes roverErrors check radio settings against the base.
     */
    INTERNAL_UHF("Internal UHF base"),
}
