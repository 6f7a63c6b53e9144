/*
 * Keeps one process-wide controller that checks for a newer release manifest, downloads the APK it
 * names, verifies the file and hands it to Android's package installer. All UI-facing data lives
 * in one AppUpdateState StateFlow. Shared preferences persist the automatic-check flag, the last
 * attempt and success times, and a re-serialized copy of the latest manifest. Control runs from
 * checkIfDue or checkNow into check, then downloadAndInstall or requestInstall, which set
 * installRequested, and finally handOff, which consumes that flag and opens the permission screen
 * or installer. A generation counter lets postponing or a newer request cancel a pending handoff.
 */
package com.lanmevan.app.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * apkUri builds the content URI given to the installer; by default it is a FileProvider URI with
 * authority packageName + ".files".
 */
class AppUpdates(
    context: Context,
    private val apkUri: (File) -> Uri = { file ->
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    },
) {
    // Shared by the download and reverify jobs, so the isActive checks keep them from overlapping
    // and cancelDownload stops whichever one is running.
    private var downloadJob: Job? = null
    // Bumped by every download request, install request and postpone; a job sets installRequested
    // only if the value it captured is still current. For example, a download captures 3, the user
    // postpones (now 4), and the finished download leaves installRequested false.
    private var installRequestGeneration = 0L
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("geo3nex_updates", Context.MODE_PRIVATE)
    // SupervisorJob keeps one failed child from cancelling later checks; launched blocks resume on
    // the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = UpdateClient()
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0)
    // longVersionCode exists from API 28; older devices widen the int versionCode.
    private val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        installed.longVersionCode
    } else {
        @Suppress("DEPRECATION") installed.versionCode.toLong()
    }
    // A missing key or any parse or verify failure leaves latest null.
    private val cached = prefs.getString("latest_manifest", null)
        ?.let { runCatching { UpdateManifestVerifier.parseAndVerify(it) }.getOrNull() }

    // A missing versionName shows as "—"; lastSuccessfulCheck 0 means no check has succeeded.
    private val _state = MutableStateFlow(AppUpdateState(
        installedVersion = installed.versionName ?: "—",
        installedCode = installedCode,
        latest = cached,
        lastSuccessfulCheck = prefs.getLong("last_success", 0L),
        automaticChecks = prefs.getBoolean("automatic", true),
    ))
    val state: StateFlow<AppUpdateState> = _state

    fun setAutomatic(enabled: Boolean) {
        prefs.edit().putBoolean("automatic", enabled).apply()
        _state.update { it.copy(automaticChecks = enabled) }
    }

    /// Runs an automatic check when automatic checks are enabled and one is due.
    fun checkIfDue() {
        val now = System.currentTimeMillis()
        val shouldCheck = autoCheckDue(
            now = now,
            lastAttempt = prefs.getLong("last_auto_attempt", 0L),
            enabled = _state.value.automaticChecks,
        )
        if (!shouldCheck) return
        // The attempt is recorded before checking, so a failed automatic check still waits a full
        // day before retrying.
        prefs.edit().putLong("last_auto_attempt", now).apply()
        check(manual = false)
    }

    fun checkNow() {
        // A manual check also restarts the one-day automatic timer.
        prefs.edit().putLong("last_auto_attempt", System.currentTimeMillis()).apply()
        check(manual = true)
    }

    private fun check(manual: Boolean) {
        // One check at a time; both the success and failure branches reset checking.
        if (_state.value.checking) return
        _state.update {
            it.copy(
                checking = true,
                message = if (manual) "Checking for updates…" else it.message,
            )
        }
        scope.launch {
            try {
                val manifest = client.check()
                val now = System.currentTimeMillis()
                // When the client returns null, putString(null) removes the stored manifest.
                prefs.edit()
                    .putLong("last_success", now)
                    .putString("latest_manifest", manifest?.let(::latestJson))
                    .apply()
                _state.update {
                    // For example, installed code 41 with manifest code 42 and minSdk 28 on API 26
                    // yields the "needs Android 28" message.
                    val message = when {
                        manifest != null && manifest.versionCode > installedCode -> {
                            if (Build.VERSION.SDK_INT < manifest.minSdk) {
                                "Version ${manifest.versionName} needs Android ${manifest.minSdk} or later."
                            } else {
                                "GEO3NEX ${manifest.versionName} is available."
                            }
                        }
                        else -> "You're using the latest version of GEO3NEX."
                    }
                    it.copy(
                        latest = manifest,
                        lastSuccessfulCheck = now,
                        checking = false,
                        message = message,
                    )
                }
            } catch (_: Exception) {
                // Automatic failures keep the previous message and latest, so background checks
                // stay silent.
                _state.update {
                    it.copy(
                        checking = false,
                        message = if (manual) {
                            "Could not check for updates. Check your connection and try again."
                        } else it.message,
                    )
                }
            }
        }
    }

    // Rebuilds the JSON layout that parseAndVerify reads at construction, mapping versionName to
    // "version" and critical to "mandatory".
    private fun latestJson(manifest: UpdateManifest): String = JsonObject().apply {
        addProperty("available", true)
        addProperty("product", "android")
        addProperty("platform", "android")
        addProperty("schema", 2)
        addProperty("signatureAlgorithm", "ES256")
        addProperty("version", manifest.versionName)
        addProperty("versionCode", manifest.versionCode)
        addProperty("minSdk", manifest.minSdk)
        addProperty("downloadUrl", manifest.downloadUrl)
        addProperty("fileName", manifest.fileName)
        addProperty("size", manifest.size)
        addProperty("sha256", manifest.sha256)
        addProperty("releaseDate", manifest.releaseDate)
        addProperty("notes", manifest.notes)
        addProperty("minimumVersion", manifest.minimumVersion)
        addProperty("mandatory", manifest.critical)
        addProperty("signature", manifest.signature)
        addProperty("signatureKeyId", manifest.signatureKeyId)
    }.toString()

    fun downloadAndInstall() {
        val manifest = _state.value.latest ?: return
        // Only an installable newer version on a supported SDK, and no job already running.
        if (manifest.versionCode <= installedCode || Build.VERSION.SDK_INT < manifest.minSdk) return
        if (downloadJob?.isActive == true) return
        installRequestGeneration += 1
        val generation = installRequestGeneration
        // Clears any earlier verified file and pending confirmation before the new download.
        _state.update {
            it.copy(
                downloading = true,
                downloadedBytes = 0,
                verifiedApk = null,
                message = null,
                installRequested = false,
            )
        }
        downloadJob = scope.launch {
            try {
                val apk = client.download(app, manifest) { sent ->
                    _state.update { it.copy(downloadedBytes = sent) }
                }
                // Hashing runs on the IO dispatcher so large APKs do not block the main thread.
                withContext(Dispatchers.IO) { verifyFile(apk, manifest) }
                _state.update {
                    it.copy(
                        downloading = false,
                        verifiedApk = apk,
                        message = "APK verified.",
                        installRequested = generation == installRequestGeneration,
                    )
                }
            } catch (error: CancellationException) {
                _state.update {
                    it.copy(
                        downloading = false,
                        message = "Download cancelled.",
                    )
                }
            } catch (error: Exception) {
                // IllegalArgumentException carries verifyFile's "APK checksum mismatch"; other
                // failures get the generic retry text.
                val message = when {
                    error is IllegalArgumentException -> error.message
                    error is UpdateStorageException -> "Not enough free storage for the update."
                    else -> null
                }
                _state.update {
                    it.copy(
                        downloading = false,
                        message = message
                            ?: "Update download or verification failed. You can retry.",
                    )
                }
            }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
    }

    // Re-runs verifyFile on the already downloaded file before asking for installation; a failed
    // check clears verifiedApk so a new download is needed.
    fun requestInstall() {
        val apk = _state.value.verifiedApk ?: return
        val manifest = _state.value.latest ?: return
        if (downloadJob?.isActive == true) return
        installRequestGeneration += 1
        val generation = installRequestGeneration
        // Stored as downloadJob so a download cannot start while reverification runs.
        downloadJob = scope.launch {
            try {
                withContext(Dispatchers.IO) { verifyFile(apk, manifest) }
                _state.update { it.copy(installRequested = generation == installRequestGeneration) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        verifiedApk = null,
                        message = "Could not reverify the APK. Download the update again.",
                    )
                }
            }
        }
    }

    // Invalidates any job still holding the old generation as well as the current confirmation.
    fun postponeInstall() {
        installRequestGeneration += 1
        _state.update { it.copy(installRequested = false) }
    }

    // When permission is granted, the installation path restarts through requestInstall, including
    // reverification.
    fun onInstallPermissionResult() {
        if (app.packageManager.canRequestPackageInstalls()) {
            requestInstall()
        } else {
            _state.update {
                it.copy(message = "Installation permission was not granted. Retry when ready.")
            }
        }
    }

    // Only a failed install gets a message; success leaves state unchanged.
    fun onInstallerResult(installed: Boolean) {
        if (!installed) {
            _state.update { it.copy(message = "Android did not complete the update. You can retry.") }
        }
    }

    /** Safely consumes an active confirmation and optionally opens installer UI. */
    fun handOff(
        activeSession: Boolean,
        openPermission: (Intent) -> Unit,
        openInstaller: (Intent) -> Unit,
    ) {
        val current = _state.value
        if (!current.installRequested) return
        val apk = current.verifiedApk ?: return
        // The confirmation is consumed first, so every exit below leaves installRequested false
        // and a repeated handOff does nothing until a new request.
        postponeInstall()
        if (activeSession) {
            _state.update {
                it.copy(message = "APK verified. Finish the active session before installing.")
            }
            return
        }
        // The file must still exist and match the expected name, for example "update-42.apk" for
        // versionCode 42.
        if (
            !apk.isFile ||
            apk.name != "update-${current.latest?.versionCode}.apk"
        ) {
            _state.update {
                it.copy(
                    verifiedApk = null,
                    message = "The verified APK is unavailable. Download the update again.",
                )
            }
            return
        }
        try {
            // Without the unknown-sources permission, opens this package's settings page instead
            // of the installer.
            if (!app.packageManager.canRequestPackageInstalls()) {
                _state.update {
                    it.copy(message = "Allow GEO3NEX to install updates in Android settings.")
                }
                openPermission(android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.fromParts("package", app.packageName, null),
                ))
                return
            }
            // Grants the installer read access to the content URI and asks it to return a result.
            val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = apkUri(apk)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }
            openInstaller(install)
            _state.update { it.copy(message = "Confirm the update in Android's installer.") }
        } catch (_: Exception) {
            _state.update {
                it.copy(
                    message = "Could not open Android's installation screen. Retry from Settings.",
                )
            }
        }
    }

    // Streams the file through SHA-256 in 16 × DEFAULT_BUFFER_SIZE chunks, then requires the exact
    // byte length and a lowercase-hex digest equal to release.sha256 before
    // UpdatePackageVerifier.verify runs.
    private fun verifyFile(file: File, release: UpdateManifest) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        require(file.length() == release.size &&
            digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
            "APK checksum mismatch"
        }
        UpdatePackageVerifier.verify(app, file, release)
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1_000L
        @Volatile private var instance: AppUpdates? = null

        /**
         * Double-checked lazy singleton; the volatile field makes the published instance visible
         * to other threads.
         */
        fun get(context: Context): AppUpdates =
            instance ?: synchronized(this) {
                instance ?: AppUpdates(context.applicationContext).also { instance = it }
            }

        /**
         * Due when enabled and either no attempt is recorded, the clock moved behind the last
         * attempt, or a full day has passed. With lastAttempt 1,000, now 86,400,999 is false and
         * 86,401,000 is true.
         */
        internal fun autoCheckDue(
            now: Long,
            lastAttempt: Long,
            enabled: Boolean,
        ): Boolean =
            enabled && (lastAttempt <= 0L || now < lastAttempt || now - lastAttempt >= DAY_MS)
    }
}
