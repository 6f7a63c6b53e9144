/*
 * Validates a signed licence token and returns its LicenceClaims, or null on any failure. verify
 * parses the base64url JSON payload, picks a P-256 key by keyId and checks the signature. It then
 * demands the Android product, the caller's installation, a refreshAfter within a day of issuedAt
 * and a known status. runCatching turns any thrown error, such as a bad claim, into null.
 */
package com.lanmevan.app.licensing

import com.lanmevan.app.security.verifyP256
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.util.Base64

class LicenceTokenVerifier(
    private val keys: Map<String, String> = mapOf("k1" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEg2/hx0Ify7ka58JvAsCr6WOpk33xtr+QtQ0d6ybTpSY+jcqkVHfTkiZKlOYo/Nx/oaDI6nIuoGQzKZhS1YrdGA=="),
) {
    fun verify(token: String, installation: String): LicenceClaims? = runCatching {
        if (token.length > 4096) return null
        // Token layout: "GEO3NEX1.<base64url payload>.<base64url signature>"
        val parts = token.split('.')
        if (parts.size != 3 || parts[0] != "GEO3NEX1") return null
        val decoder = Base64.getUrlDecoder()
        val json = JsonParser.parseString(String(decoder.decode(parts[1]), Charsets.UTF_8)).asJsonObject
        val key = keys[json.claim("keyId")] ?: return null
        // Signed bytes are the header and payload text exactly as received, joined by the dot.
        val data = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        if (!verifyP256(key, data, decoder.decode(parts[2]))) return null
        if (json.claim("product") != ANDROID_LICENSE_PRODUCT || json.claim("machineId") != installation) return null
        LicenceClaims(
            id = json.claim("licenseId"),
            plan = json.claim("plan"),
            issued = Instant.parse(json.claim("issuedAt")),
            expires = Instant.parse(json.claim("expiresAt")),
            refreshAfter = Instant.parse(json.claim("refreshAfter")),
            status = json.claim("status"),
            maxVersion = json.claim("maxVersion"),
        ).takeIf {
            // For example, issued at 10:00 allows a refreshAfter from 10:00 up to 10:00 the next
            // day, inclusive.
            it.id.isNotBlank() &&
                !it.refreshAfter.isBefore(it.issued) &&
                !it.refreshAfter.isAfter(it.issued.plus(Duration.ofDays(1))) &&
                it.status in setOf("Active", "Revoked", "Suspended", "Deactivated")
        }
    }.getOrNull()

    /**
     * Reads a claim that must be a JSON string; absent or non-string values throw.
     */
    private fun JsonObject.claim(name: String) = getAsJsonPrimitive(name).takeIf { it.isString }?.asString ?: error("Invalid claim")
}
