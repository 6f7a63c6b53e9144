package com.lanmevan.app.domain.survey

/** The outcome of evaluating a [QcInput] against [QcSettings]. */
data class QcResult(
    /** Overall severity — the worst of every [checks] level. */
    val level: QcLevel,
    /** Every check performed, in evaluation order (one line each). */
    val checks: List<QcCheck>,
) {
    /** Human-readable non-passing messages. */
    val messages: List<String> get() = checks.filter { it.level != QcLevel.PASS }.map { it.message }

    /** The headline, e.g. "QC FAIL: 3 satellites; at least 5 required". */
    val summary: String
        get() = if (messages.isEmpty()) level.label else "${level.label}: ${messages.joinToString("; ")}"

    /**
     * This is true only for an overall FAIL. Warnings alone leave it false, although they still
     * appear in summary.
     */
    val hasFailure: Boolean get() = level == QcLevel.FAIL
}
