/*
 * Pairs a local project id and name with the cloud revision and its last update.
 */
package com.lanmevan.app.cloud

data class SyncConflict(
    val localProjectId: Long,
    val name: String,
    val cloudRevision: Long,
    val cloudUpdatedBy: String,
    val cloudUpdatedAt: Long,
)
