package com.lanmevan.app.domain.survey

/**
 * Pure auto-numbering for recorded points.
 */
internal object PointNaming {
    /** The default point-name prefix. */
    const val DEFAULT_PREFIX = "PT"

    /**
     * Formats a number as its mark-name segment: [prefix] followed by the number zero-padded to at
     * least three digits.
     */
    fun format(prefix: String, number: Int): String = prefix + number.toString().padStart(3, '0')

    /**
     * The first number at or after [start] (and at least 1) whose formatted name is not in
     * [existing], and that name.
     */
    fun nextFree(prefix: String, start: Int, existing: Set<String>): Pair<String, Int> {
        // A start below 1 is raised to 1, so a name like PT000 is never produced.
        var number = start.coerceAtLeast(1)
        // Padding only adds digits, so 1000 formats as PT1000. For example, with {PT001, PT002}
        // existing and start 1, this yields ("PT003", 3).
        while (format(prefix, number) in existing) number++
        return format(prefix, number) to number
    }
}
