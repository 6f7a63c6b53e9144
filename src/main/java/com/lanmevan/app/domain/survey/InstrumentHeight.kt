package com.lanmevan.app.domain.survey

/**
 * The effective instrument (antenna) height for a survey, and what it came from.
 *
 * [projectOverrideM] is the project's own value, or null — in which case the project follows the
 * global default.
 */
data class InstrumentHeight(
    val effectiveM: Double,
    val projectOverrideM: Double?,
    val globalDefaultM: Double,
) {
    /**
     * This is true even when the override equals the global default; only null means the project
     * follows it.
     */
    val isProjectOverride: Boolean get() = projectOverrideM != null
}
