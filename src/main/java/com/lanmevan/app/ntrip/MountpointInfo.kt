/*
 * Holds one mountpoint's descriptive fields, where every field except the name may be null.
 */
package com.lanmevan.app.ntrip

data class MountpointInfo(
    val name: String,
    val format: String?,
    val network: String?,
    val country: String?,
    val latitude: Double?,
    val longitude: Double?,
    val nmeaRequired: Boolean?,
    val authentication: String?,
)
