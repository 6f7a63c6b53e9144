/*
 * Persisted per-installation licence state: token, request secret and clock anchors.
 */
package com.lanmevan.app.licensing

data class LicenceRecord(
    val installation: String,
    val token: String? = null,
    val requestSecret: String? = null,
    val floor: Long = 0,
    val elapsed: Long = 0,
    val boot: Int = -1,
)
