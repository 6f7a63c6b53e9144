package com.lanmevan.app.ntrip

/**
 * High-level NTRIP link lifecycle for UI / diagnostics.
 */
sealed interface NtripLinkState {
    /** Not logged in. */
    data object Disconnected : NtripLinkState

    /** Connection in progress. */
    data object Connecting : NtripLinkState

    /** Logged in to the caster. */
    data object LoggedIn : NtripLinkState

    /** Caster rejected the credentials. */
    data class Unauthorized(val message: String = "401 Unauthorized") : NtripLinkState

    /** Waiting to retry after a drop. */
    data class Reconnecting(val attempt: Int, val lastError: String?) : NtripLinkState

    /** Error with its message. */
    data class Error(val message: String) : NtripLinkState
}
