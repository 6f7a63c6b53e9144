/*
 * One snapshot of the update flow: installed version, latest manifest, check and download
 * progress, verified APK and message.
 */
package com.lanmevan.app.updates

import java.io.File

data class AppUpdateState(
    val installedVersion: String,
    val installedCode: Long,
    val latest: UpdateManifest? = null,
    val lastSuccessfulCheck: Long = 0L,
    val automaticChecks: Boolean = true,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val downloadedBytes: Long = 0L,
    val verifiedApk: File? = null,
    val message: String? = null,
    val installRequested: Boolean = false,
) {
    /**
     * True only when a manifest exists with a greater versionCode; an equal code means no update.
     */
    val updateAvailable: Boolean get() = latest != null && latest.versionCode > installedCode
}
