/*
 * Holds a cloud project's id, name, revision, crsCloudId and last update details.
 */
package com.lanmevan.app.cloud

data class RemoteProjectHeader(
    val cloudId: String,
    val name: String,
    val revision: Long,
    val updatedAt: Long,
    val updatedByDevice: String,
    val crsCloudId: String,
)
