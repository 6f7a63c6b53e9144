package com.lanmevan.app.domain.baserover

import com.lanmevan.app.domain.survey.SolutionLevel

/** Visual status taxonomy for the base, each with its display level. */
enum class BaseStatus(val label: String, val level: SolutionLevel) {
    /**
     * ACTIVE and BROADCASTING share GOOD, and ERROR and DISCONNECTED share POOR, so level alone
     * cannot separate them.
     */
    NOT_CONFIGURED("NOT CONFIGURED", SolutionLevel.NONE),
    CONFIGURING("CONFIGURING", SolutionLevel.MEDIUM),
    ACTIVE("ACTIVE", SolutionLevel.GOOD),
    BROADCASTING("BROADCASTING", SolutionLevel.GOOD),
    ERROR("ERROR", SolutionLevel.POOR),
    DISCONNECTED("DISCONNECTED", SolutionLevel.POOR),
}
