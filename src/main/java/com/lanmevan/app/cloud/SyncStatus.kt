package com.lanmevan.app.cloud

/** Sync state surfaced to the UI. */
data class SyncStatus(
    val state: State = State.IDLE,
    val message: String = "",
    val lastSyncAt: Long? = null,
    val pending: Int = 0,
    val conflicts: List<SyncConflict> = emptyList(),
    /** Diagnostic note about the file/bytes phase; null when there is none. */
    val filesNote: String? = null
) {
    /**
     * IDLE is the default state for a new SyncStatus; other states must be set explicitly.
     */
    enum class State { NOT_CONFIGURED, SIGNED_OUT, IDLE, SYNCING, OFFLINE, ERROR, CONFLICT }
}
