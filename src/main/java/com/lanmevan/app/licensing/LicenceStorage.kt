/*
 * Keeps one licence record as Keystore-encrypted JSON in an AtomicFile under noBackupFilesDir.
 * load decrypts and parses it, requiring a 64-character lowercase hex installation, and on first
 * run creates and saves a new record. save encrypts and then writes atomically.
 */
package com.lanmevan.app.licensing

import android.content.Context
import android.util.AtomicFile
import com.lanmevan.app.data.repo.KeystoreSecretStore
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException

class LicenceStorage(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "android-licence"))
    private val encryption = KeystoreSecretStore("geo3nex_android_licence")
    private val gson = Gson()

    fun load(): LicenceRecord = try {
        gson.fromJson(encryption.decrypt(file.readFully().toString(Charsets.UTF_8)), LicenceRecord::class.java)
            ?.takeIf { it.installation.matches(Regex("[0-9a-f]{64}")) } ?: error("Invalid licence record")
    } catch (_: FileNotFoundException) {
        // Only a missing file lands here; decryption, parse or format failures propagate.
        LicenceRecord(newLicenceSecret()).also(::save)
    }

    fun save(record: LicenceRecord) {
        val bytes = encryption.encrypt(gson.toJson(record)).toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
}
