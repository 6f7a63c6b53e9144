/*
 * Holds parse counts and flags as an immutable value; each total re-sums its per-type map on every
 * read.
 */
package com.lanmevan.app.domain.cad

data class CadDiagnostics(
    val entityCounts: Map<String, Int> = emptyMap(),
    val unsupportedTypes: Map<String, Int> = emptyMap(),
    val skippedEntities: Int = 0,
    val malformedNumbers: Int = 0,
    val unresolvedBlocks: List<String> = emptyList(),
    val truncated: Boolean = false,
    val notes: List<String> = emptyList(),
) {
    val supportedTotal: Int get() = entityCounts.values.sum()
    val unsupportedTotal: Int get() = unsupportedTypes.values.sum()
}
