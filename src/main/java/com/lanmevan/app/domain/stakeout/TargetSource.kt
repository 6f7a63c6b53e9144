package com.lanmevan.app.domain.stakeout

/** How the current stakeout target was chosen, with a display label. */
enum class TargetSource(val label: String) {
    /**
     * Labels are display text.
     */
    MANUAL("Manual"),
    PROJECT_POINT("Project point"),
    IMPORT("Import"),
    CAD_DIRECT("CAD"),
    CAD_IMPORTED("CAD import"),
}
