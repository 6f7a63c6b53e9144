/*
 * Holds one release's metadata and builds the exact text that its signature covers.
 */
package com.lanmevan.app.updates

data class UpdateManifest(
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val fileName: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val releaseDate: String,
    val notes: String,
    val critical: Boolean,
    val minimumVersion: String,
    val signature: String,
    val signatureKeyId: String,
) {
    /**
     * Joins fixed lines with newlines, and the empty last entry adds a trailing newline. critical
     * is written as 1 or 0. notes, downloadUrl, signature and signatureKeyId are not part of the
     * payload.
     */
    fun signedPayload(): String = listOf(
        "GEO3NEX-ANDROID-UPDATE-V2",
        "product=android",
        "platform=android",
        "version=$versionName",
        "fileName=$fileName",
        "size=$size",
        "sha256=$sha256",
        "minimumVersion=$minimumVersion",
        "mandatory=${if (critical) 1 else 0}",
        "releaseDate=$releaseDate",
        "versionCode=$versionCode",
        "minSdk=$minSdk",
        "",
    ).joinToString("\n")
}
