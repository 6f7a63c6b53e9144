package com.lanmevan.app.domain.survey

/**
 * The position solution of a receiver, with a short label, a numeric rank,
 * a coarse [SolutionLevel] and a human-readable description.
 */
enum class Solution(
    /** Short label shown for the solution. */
    val label: String,
    /** Quality rank; higher is better, 0 means no usable coordinates. */
    val rank: Int,
    val level: SolutionLevel,
    val detail: String,
) {
    NO_FIX("NO FIX", 0, SolutionLevel.NONE, "The receiver has no position solution"),
    OTHER("NOT SURVEYABLE", 0, SolutionLevel.NONE, "Solution type is not suitable for surveying"),
    GPS_FIX("GPS FIX", 1, SolutionLevel.POOR, "Autonomous (single point) solution"),
    DGPS("DGPS", 2, SolutionLevel.MEDIUM, "Differential code solution"),
    RTK_FLOAT("FLOAT", 3, SolutionLevel.MEDIUM, "RTK float - ambiguities not fixed"),
    RTK_FIXED("FIXED", 4, SolutionLevel.GOOD, "RTK fixed - ambiguities resolved");

    /** True for DGPS, RTK float and RTK fixed: solutions corrected against a base. */
    val isDifferential: Boolean get() = level >= SolutionLevel.MEDIUM

    /** True if coordinates produced at this level are usable for surveying. */
    val isSurveyable: Boolean get() = rank >= 1

    companion object {
        /** The solutions that may be chosen as a minimum requirement. */
        val selectableMinimums: List<Solution> =
            listOf(GPS_FIX, DGPS, RTK_FLOAT, RTK_FIXED)

        /** Looks a solution up by its enum name, falling back to [RTK_FIXED]. */
        fun fromName(name: String): Solution =
            entries.firstOrNull { it.name == name } ?: RTK_FIXED
    }
}
