package com.lanmevan.app

import android.content.Context
import android.content.SharedPreferences
import com.lanmevan.app.bluetooth.CorrectionFraming
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.bluetooth.ReceiverModel
import com.lanmevan.app.bluetooth.ReceiverProfile
import com.lanmevan.app.bluetooth.ReceiverTarget
import com.lanmevan.app.data.repo.KeystoreSecretStore
import com.lanmevan.app.data.repo.SecretStore
import com.lanmevan.app.ntrip.CorsProfile

/**
 * Small key/value store for the last receiver, receiver profiles and the CORS profile.
 */
class SettingsStore(
    context: Context,
    private val secrets: SecretStore = KeystoreSecretStore(),
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanmevan_settings", Context.MODE_PRIVATE)

    /**
     * Missing keys load as empty strings, and the port defaults to 2101. An encrypted password
     * takes precedence over the plaintext key.
     */
    fun loadCors(): CorsProfile = CorsProfile(
        host = prefs.getString("cors_host", "").orEmpty(),
        port = prefs.getInt("cors_port", 2101),
        mountpoint = prefs.getString("cors_mount", "").orEmpty(),
        username = prefs.getString("cors_user", "").orEmpty(),
        // Prefer the encrypted secret; fall back to any legacy plaintext value
        // (removed on the next save).
        password = prefs.getString("cors_pass_enc", null)?.let { secrets.decrypt(it) }
            ?: prefs.getString("cors_pass", "").orEmpty(),
    )

    /** The password is written only in encrypted form. */
    fun saveCors(p: CorsProfile) {
        // Host and mountpoint are trimmed; username and password are stored as given. apply()
        // writes asynchronously, so a load right after sees the in-memory values.
        prefs.edit()
            .putString("cors_host", p.host.trim())
            .putInt("cors_port", p.port)
            .putString("cors_mount", p.mountpoint.trim())
            .putString("cors_user", p.username)
            .putString("cors_pass_enc", secrets.encrypt(p.password))
            .remove("cors_pass") // drop any legacy plaintext secret
            .apply()
    }

    fun clearCors() {
        // Both password keys are removed so no legacy plaintext copy survives a clear.
        prefs.edit()
            .remove("cors_host").remove("cors_port").remove("cors_mount")
            .remove("cors_user").remove("cors_pass").remove("cors_pass_enc")
            .apply()
    }

    fun loadLastReceiver(): ReceiverTarget? {
        // A receiver is remembered only when an address was saved; the name may be absent.
        val address = prefs.getString("rx_address", null) ?: return null
        return ReceiverTarget(address, prefs.getString("rx_name", null))
    }

    fun saveLastReceiver(address: String, name: String?) {
        // A null name removes the rx_name key instead of storing a value.
        prefs.edit().putString("rx_address", address).putString("rx_name", name).apply()
    }

    /** The saved correction framing, or CHC_FRAMED when none or an unknown one is saved. */
    fun loadFraming(): CorrectionFraming =
        runCatching {
            // When nothing is saved, the empty name makes valueOf throw, so an unset or
            // unrecognised framing falls back to CHC_FRAMED.
            CorrectionFraming.valueOf(prefs.getString("framing", null).orEmpty())
        }.getOrDefault(CorrectionFraming.CHC_FRAMED)

    /**
     * Loads only a complete profile whose model belongs to its manufacturer; null otherwise.
     */
    fun loadReceiverProfile(address: String): ReceiverProfile? {
        // Profiles are keyed per receiver address, so each paired device keeps its own settings.
        val key = "rx_profile_$address"
        val manufacturer = prefs.getString("$key.manufacturer", null) ?: return null
        // An unknown enum name or a model outside the manufacturer's list throws here, and the
        // whole load returns null.
        return runCatching {
            val selectedManufacturer = ReceiverManufacturer.valueOf(manufacturer)
            val model = ReceiverModel.valueOf(prefs.getString("$key.model", null).orEmpty())
            require(model in ReceiverProfile.models(selectedManufacturer))
            ReceiverProfile(
                manufacturer = selectedManufacturer,
                model = model,
                acceptsGenericCorrections = prefs.getBoolean("$key.external_corrections", false),
            )
        }.getOrNull()
    }

    fun saveReceiverProfile(address: String, profile: ReceiverProfile) {
        val key = "rx_profile_$address"
        prefs.edit()
            .putString("$key.manufacturer", profile.manufacturer.name)
            .putString("$key.model", profile.model.name)
            .putBoolean("$key.external_corrections", profile.acceptsGenericCorrections)
            .apply()
    }

    /**
     * Returns the saved profile for the target, else migrates one from its advertised name and the
     * legacy framing and saves it.
     */
    fun migrateLastReceiverProfile(target: ReceiverTarget): ReceiverProfile {
        // A saved profile always wins. Migration runs only when none is saved, and its result is
        // saved, so it happens at most once per address.
        loadReceiverProfile(target.address)?.let { return it }
        return ReceiverProfile.migrate(
            target.name,
            loadFraming(),
        ).also { saveReceiverProfile(target.address, it) }
    }

    /** Whether to auto-connect the last receiver (off by default). */
    var autoConnectReceiver: Boolean
        get() = prefs.getBoolean("auto_connect_rx", false)
        set(v) = prefs.edit().putBoolean("auto_connect_rx", v).apply()

    /** Whether to request GGA output at 1 Hz (on by default). */
    var requestOneHzGga: Boolean
        get() = prefs.getBoolean("gga_1hz", true)
        set(v) = prefs.edit().putBoolean("gga_1hz", v).apply()

    /** Whether to auto-connect the saved CORS profile (off by default). */
    var autoConnectNtrip: Boolean
        get() = prefs.getBoolean("auto_connect_ntrip", false)
        set(v) = prefs.edit().putBoolean("auto_connect_ntrip", v).apply()
}
