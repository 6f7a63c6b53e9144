/*
 * Turns a JSON update manifest into an UpdateManifest, but only after every field passes format
 * and range checks and the signature verifies. It returns null when "available" is not true. Any
 * other problem throws: require failures, missing fields from the string and long helpers, and
 * Gson errors for malformed JSON or wrong types. The manifest is built before verification because
 * verify signs over the manifest's signedPayload. It picks the public key by signatureKeyId from
 * trustedKeys and hands it, the UTF-8 payload and the decoded signature to verifyP256.
 */
package com.lanmevan.app.updates

import com.lanmevan.app.security.verifyP256
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex

object UpdateManifestVerifier {
    const val ENDPOINT = "https://updates.example/api/v1/updates/android/android"
    private const val PUBLIC_KEY_K1 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4Kc9/aKKgnxMRuc+XZdN6IN4DeQa7Y6+cqQMfmX9VxJJpzYRHbfJl80W3kIw8dpF5t0llGdiaLh/EjTlSlNBoA=="
    /**
     * Default trustedKeys map from key id to encoded public key; callers may pass another map to
     * parseAndVerify.
     */
    private val keys = mapOf("k1" to PUBLIC_KEY_K1)

    fun parseAndVerify(json: String, trustedKeys: Map<String, String> = keys): UpdateManifest? {
        val root = JsonParser.parseString(json).asJsonObject
        // Returning early here means an unavailable manifest needs none of the other fields and no
        // signature.
        if (root.get("available")?.asBoolean != true) return null
        require(root.string("product") == "android" && root.string("platform") == "android") { "Wrong update product" }
        require(root.long("schema") == 2L && root.string("signatureAlgorithm") == "ES256") { "Unsupported update manifest" }

        val version = root.string("version")
        val versionCode = root.long("versionCode")
        val minSdk = root.long("minSdk")
        val fileName = root.string("fileName")
        val size = root.long("size")
        // Lowercased before the hex check, so an uppercase digest is accepted, and the signed
        // payload is built from this lowercased value.
        val sha256 = root.string("sha256").lowercase()
        val downloadUrl = root.string("downloadUrl")
        val releaseDate = root.string("releaseDate")
        val releaseNotes = root.string("notes")
        // Optional field: a missing or JSON-null value becomes an empty string, and that is what
        // the signed payload sees.
        val minimumVersion = root.get("minimumVersion")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val signature = root.string("signature")
        val signatureKeyId = root.string("signatureKeyId")

        require(version.matches(Regex("\\d{1,4}(\\.\\d{1,5}){1,3}")) && versionCode in 1L..Int.MAX_VALUE.toLong()) { "Invalid update version" }
        // The size cap is 600 × 1024 × 1024 = 629,145,600 bytes.
        require(minSdk in 26L..100L && size in 1L..(600L * 1024L * 1024L)) { "Invalid update requirements" }
        require(fileName.matches(Regex("[A-Za-z0-9._ -]{1,120}\\.apk")) && sha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid update file" }
        // Only the shape of the date is checked, so "9999-99-99" passes. The notes are limited to
        // 20,000 chars with no NUL.
        require(releaseDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && releaseNotes.length <= 20_000 && '\u0000' !in releaseNotes) { "Invalid release notes" }
        // Fields covered by the signature must not contain line breaks
        require(listOf(version, fileName, sha256, minimumVersion, releaseDate).none { it.contains('\n') || it.contains('\r') }) { "Invalid signed field" }
        // The download URL must equal this exact string derived from the version, so the manifest
        // cannot point to any other path. The URI host check then repeats the host through
        // parsing.
        val allowedDownloadUrl = "https://updates.example/downloads/android/$version"
        require(downloadUrl == allowedDownloadUrl && URI(downloadUrl).host == "updates.example") { "Untrusted download URL" }

        // The mandatory flag defaults to false when absent.
        val manifest = UpdateManifest(version, versionCode, downloadUrl, fileName, size, sha256, minSdk.toInt(), releaseDate, releaseNotes,
            root.get("mandatory")?.asBoolean == true, minimumVersion, signature, signatureKeyId)
        require(verify(manifest, trustedKeys)) { "Update signature is invalid" }
        return manifest
    }

    // Any failure while decoding or checking the signature counts as an invalid signature
    private fun verify(m: UpdateManifest, trustedKeys: Map<String, String>): Boolean = runCatching {
        // An unknown key id yields false rather than an exception.
        val key = trustedKeys[m.signatureKeyId] ?: return false
        // The signature must be base64url; standard base64 containing '+' or '/' throws, which is
        // caught as an invalid signature.
        verifyP256(key, m.signedPayload().toByteArray(Charsets.UTF_8), Base64.getUrlDecoder().decode(m.signature))
    }.getOrDefault(false)
    /**
     * A missing or JSON-null field raises IllegalStateException "Missing <name>"; a non-primitive
     * value throws from Gson.
     */
    private fun JsonObject.string(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asString ?: error("Missing $name")
    private fun JsonObject.long(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asLong ?: error("Missing $name")
}
