/*
 * Keeps this installation's licence state for the UI. Each public action goes through run, which
 * loads the stored record, evaluates it against the verified token claims and a clock reading,
 * runs the action, then evaluates again to publish a fresh LicenceUiState. Server replies are
 * persisted only by saveToken, after status, verification and issue-time checks. A Mutex
 * serialises storage access: user actions wait for it and set busy, while tick skips its turn
 * whenever the lock is held.
 */
package com.lanmevan.app.licensing

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class LicenceController(private val app: Application) : AndroidViewModel(app) {
    private val storage = LicenceStorage(app)
    private val verifier = LicenceTokenVerifier()
    private val api = LicenceApi()
    private val lock = Mutex()
    /**
     * Elapsed-realtime milliseconds of the last refresh call, held only in memory and null until
     * the first refresh; tick uses it to space automatic refreshes.
     */
    private var lastRefreshAttempt: Long? = null
    private val version: String = app.packageManager
        .getPackageInfo(app.packageName, 0)
        .versionName
        .orEmpty()

    private val mutableState = MutableStateFlow(LicenceUiState())
    val state: StateFlow<LicenceUiState> = mutableState.asStateFlow()

    fun tick() = run(userAction = false) { record ->
        val token = record.token ?: return@run
        val claims = verifier.verify(token, record.installation) ?: return@run
        val moment = clock()
        // Trusted time is the later of the wall clock and the floor derived from the record, so
        // setting the device date back does not push refreshAfter further away.
        val trusted = Instant.ofEpochMilli(max(moment.wall, moment.trustedFloor(record)))
        if (claims.status != "Active") return@run
        // Refresh is needed once refreshAfter has passed, or at once if the clock reports a
        // rollback.
        if (trusted < claims.refreshAfter && !moment.rolledBack(record)) return@run
        val attempted = lastRefreshAttempt
        // Automatic refreshes are at least 15 minutes apart: last attempt at elapsed 1,000,000 ms
        // and now 1,600,000 gives 600,000 < 900,000, so tick skips.
        if (attempted != null && moment.elapsed - attempted < 15 * 60_000) return@run
        refresh(record)
    }

    fun activate(code: String) = run { record ->
        val normalized = code.trim().uppercase(Locale.ROOT)
        if (!LICENCE_CODE.matches(normalized)) {
            message("Enter the complete GEO3NEX licence code.")
            return@run
        }
        val reply = api.call(
            "licenses/activate",
            mapOf(
                "licenseKey" to normalized,
                "machineId" to record.installation,
                "clientVersion" to version,
            ),
        )
        if (saveToken(record, reply)) {
            message(null)
        } else {
            // Server error text is shown only when the reply is a licence reply; any other failure
            // gets the generic text.
            message((reply.fields["error"] as String?).takeIf { reply.isLicenceReply }
                ?: "Activation is unavailable. Try again later.")
        }
    }

    fun verifyNow(renew: Boolean = false) = run { record ->
        if (record.token == null) message("Enter a licence code to activate this installation.")
        else refresh(record, if (renew) "licenses/renew" else "licenses/verify")
    }

    fun deactivate() = run { record ->
        val token = record.token ?: return@run
        val reply = api.call(
            "licenses/deactivate",
            mapOf("token" to token, "machineId" to record.installation),
        )
        val claims = reply.token?.let { verifier.verify(it, record.installation) }
        // Deactivation counts only when the returned token verifies with status Deactivated and is
        // stored, so the next evaluate reports that status.
        if (claims?.status == "Deactivated" && saveToken(record, reply)) {
            message("This installation was deactivated.")
        } else {
            message((reply.fields["error"] as String?).takeIf { reply.isLicenceReply }
                ?: "Deactivation is unavailable. Try again later.")
        }
    }

    fun request(name: String, email: String) = run { record ->
        if (name.isBlank() || email.isBlank()) {
            message("Enter your name and email address.")
            return@run
        }
        var current = record
        // A fresh secret is made when none exists or the last request was rejected. It is saved
        // before sending so checkRequest can poll with it, and the old request id and status are
        // cleared.
        if (current.requestSecret == null || mutableState.value.requestStatus == "Rejected") {
            current = current.copy(requestSecret = newLicenceSecret())
            storage.save(current)
            mutableState.update { it.copy(requestId = null, requestStatus = null) }
        }
        showRequest(
            api.call(
                "request",
                mapOf(
                    "name" to name.trim(),
                    "email" to email.trim(),
                    "version" to version,
                    "secret" to checkNotNull(current.requestSecret),
                ),
            ),
        )
    }

    fun checkRequest() = run { record ->
        val secret = record.requestSecret
        if (secret == null) message("Submit a licence request from this installation first.")
        else showRequest(api.call("request-status", mapOf("secret" to secret)))
    }

    private fun showRequest(response: LicenceApi.Reply) {
        val requestId = response.fields["requestId"] as String?
        val status = response.fields["status"] as String?
        if (response.status in 200..299 && requestId != null && status != null) {
            mutableState.update { it.copy(requestId = requestId, requestStatus = status, message = null) }
        } else {
            message((response.fields["error"] as String?) ?: "Licence requests are unavailable. Try again later.")
        }
    }

    private fun refresh(record: LicenceRecord, endpoint: String = "licenses/verify") {
        // Set before the call, so a failing or throwing call still counts toward tick's 15-minute
        // spacing.
        lastRefreshAttempt = SystemClock.elapsedRealtime()
        val token = checkNotNull(record.token)
        val reply = api.call(
            endpoint,
            mapOf("token" to token, "machineId" to record.installation, "clientVersion" to version),
        )
        if (saveToken(record, reply)) {
            message(null)
        } else if (reply.isLicenceReply && reply.status in setOf(403, 404, 409)) {
            storage.save(record.copy(token = null))
            message((reply.fields["error"] as String?) ?: "This installation needs to be activated again.")
        } else {
            message("Online verification is unavailable. A valid offline licence still works.")
        }
    }

    private fun saveToken(record: LicenceRecord, response: LicenceApi.Reply): Boolean {
        val token = response.token ?: return false
        if (response.status !in 200..299 || !response.isLicenceReply) return false
        val claims = verifier.verify(token, record.installation) ?: return false
        record.token?.let { current ->
            val currentClaims = verifier.verify(current, record.installation)
            // Never let a delayed response downgrade a newer stored licence state.
            if (currentClaims != null && claims.issued < currentClaims.issued) return false
        }
        val moment = clock()
        // The issued time becomes the new floor, anchored to the current elapsed time and boot
        // count.
        storage.save(
            record.copy(
                token = token,
                floor = claims.issued.toEpochMilli(),
                elapsed = moment.elapsed,
                boot = moment.boot,
            ),
        )
        return true
    }

    private fun evaluate(record: LicenceRecord): LicenceRecord {
        var current = record
        val claims = record.token?.let { verifier.verify(it, record.installation) }
        val moment = clock()
        val now = Instant.ofEpochMilli(max(moment.wall, moment.trustedFloor(record)))
        val rolledBack = claims != null && moment.rolledBack(record)
        val active = claims != null && claims.activeAt(now, version) && !rolledBack
        // Order matters here: a non-Active claim status wins over rollback and expiry, and "Active
        // offline" means refreshAfter has passed but offlineUntil has not.
        val status = when {
            claims == null -> "Activation required"
            claims.status != "Active" -> claims.status
            rolledBack -> "Check the device date and time"
            !claims.covers(version) -> "Licence does not cover this app version"
            now >= claims.expires -> "Licence expired"
            now >= claims.offlineUntil -> "Online verification required"
            now >= claims.refreshAfter -> "Active offline"
            else -> "Active"
        }
        // The floor is written only for an active licence, after a reboot or once trusted time is
        // at least 60,000 ms past it. For example, floor 1,000,000 and now 1,050,000 on the same
        // boot gives no write.
        if (active && (moment.boot != record.boot || now.toEpochMilli() - record.floor >= 60_000)) {
            current = record.copy(
                floor = now.toEpochMilli(),
                elapsed = moment.elapsed,
                boot = moment.boot,
            )
            storage.save(current)
        }
        mutableState.update { it.copy(ready = true, allowed = active, claims = claims, status = status) }
        return current
    }

    private fun run(userAction: Boolean = true, action: (LicenceRecord) -> Unit) {
        // getAndUpdate claims busy atomically, so a second user action made while one is running
        // is dropped.
        if (userAction && mutableState.getAndUpdate {
                if (it.busy) it else it.copy(busy = true, message = null)
            }.busy) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // User actions wait for the mutex, while tick gives up if another run holds it.
            if (userAction) lock.lock() else if (!lock.tryLock()) return@launch
            try {
                val loaded = storage.load()
                val evaluated = evaluate(loaded)
                // An IOException from the action shows the connection message but still
                // re-evaluates. Cancellation is rethrown so the coroutine can stop.
                try {
                    action(evaluated)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IOException) {
                    message("Could not reach the licence server. Check your connection and try again.")
                }
                // Re-reads storage so the published state reflects anything the action saved.
                evaluate(storage.load())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        ready = true,
                        allowed = false,
                        status = "Licence unavailable",
                        message = "Could not read or save the licence on this device.",
                    )
                }
            } finally {
                if (userAction) mutableState.update { it.copy(busy = false) }
                // Runs only after the lock was acquired, because a failed tryLock returns before
                // the try block.
                lock.unlock()
            }
        }
    }

    private fun message(value: String?) = mutableState.update { it.copy(message = value) }

    /**
     * The boot count defaults to -1 when the setting is missing, matching LicenceRecord's default.
     */
    private fun clock() = LicenceClock(
        wall = System.currentTimeMillis(),
        elapsed = SystemClock.elapsedRealtime(),
        boot = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1),
    )
}
