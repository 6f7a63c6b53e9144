/*
 * Checks a downloaded APK against an already verified UpdateManifest and the installed app, and
 * throws on the first mismatch. verify checks file size and SDK level. It then reads PackageInfo
 * with signer data for both the archive and the running package, choosing flags and API overloads
 * by SDK level. Package name, version codes and SHA-256 signer digests go to verifyIdentity.
 * Returning normally means the APK passed.
 */
package com.lanmevan.app.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object UpdatePackageVerifier {
    /**
     * Pinned digest, compared with the lowercase hex produced by signerDigests.
     */
    const val RELEASE_CERT_SHA256 = "872c6f770c8a03144560140c654045f4f24c57c3b87069661852a3cfa27ba452"

    fun verify(context: Context, apk: File, release: UpdateManifest) {
        // The length must equal the signed manifest size exactly.
        require(apk.isFile && apk.length() == release.size) { "Verified APK file is missing" }
        require(Build.VERSION.SDK_INT >= release.minSdk) { "This Android version cannot install the update" }
        val packageManager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") packageManager.getPackageArchiveInfo(apk.path, flags)
        requireNotNull(archive) { "Update APK cannot be read" }
        // If applicationInfo is null, Int.MAX_VALUE makes this check fail.
        require((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT) { "This Android version cannot install the downloaded APK" }

        val installed = if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(context.packageName, flags)
        verifyIdentity(context.packageName, archive.packageName, code(installed), code(archive), release.versionCode,
            signerDigests(installed), signerDigests(archive))
    }

    /**
     * Takes plain values only, so it can be exercised without a PackageManager.
     */
    internal fun verifyIdentity(
        expectedPackage: String,
        candidatePackage: String,
        installedCode: Long,
        candidateCode: Long,
        manifestCode: Long,
        installedSigners: Set<String>,
        candidateSigners: Set<String>
    ) {
        require(candidatePackage == expectedPackage) { "Update package identity does not match Mapwise" }
        require(candidateCode == manifestCode) { "APK version does not match the signed manifest" }
        // Strictly newer: an equal version code is rejected.
        require(candidateCode > installedCode) { "The downloaded APK is not newer than the installed app" }
        // Without this check, an empty candidate set would equal an empty installed set.
        require(candidateSigners.isNotEmpty()) { "Update signing certificate does not match Mapwise" }
        require(candidateSigners == installedSigners) { "Update signing certificate does not match Mapwise" }
        // Exactly one signer, the pinned one; an APK with extra signers fails.
        require(candidateSigners == setOf(RELEASE_CERT_SHA256)) { "Update signing certificate does not match Mapwise" }
    }

    private fun code(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    // Lowercase hex SHA-256 digests of the package's signing certificates
    @Suppress("DEPRECATION")
    private fun signerDigests(info: PackageInfo): Set<String> {
        // A null signingInfo or signatures array gives an empty set, which verifyIdentity rejects.
        val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners.orEmpty()
        else info.signatures.orEmpty()
        // "%02x" per byte turns each 32-byte digest into 64 hex chars.
        return signatures.map { signature -> MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
    }
}
