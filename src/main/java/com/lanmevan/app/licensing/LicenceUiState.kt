/*
 * Holds licence state for display; the defaults mean a check is in progress, neither ready nor
 * allowed.
 */
package com.lanmevan.app.licensing

data class LicenceUiState(
    val ready: Boolean = false,
    val allowed: Boolean = false,
    val busy: Boolean = false,
    val claims: LicenceClaims? = null,
    val status: String = "Checking licence…",
    val message: String? = null,
    val requestId: String? = null,
    val requestStatus: String? = null,
)
