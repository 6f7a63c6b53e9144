package com.lanmevan.app.licensing

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The wire to the licence server. Posts JSON fields to an action and returns
 * the string fields of the JSON reply.
 *
 * Never follows a redirect, because the host is fixed in the binary.
 */
class LicenceApi {

    private val client = OkHttpClient.Builder()
        // Never follows a redirect, hence there is no trusting its destination
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /** The HTTP status and the string fields of a reply. */
    data class Reply(val status: Int, val fields: Map<String, String>, val isLicenceReply: Boolean) {
        val token: String? get() = fields["token"]
    }

    /**
     * Throws [IOException] on a network failure or an oversized response.
     */
    fun call(action: String, fields: Map<String, String>): Reply {
        val body = gson.toJson(fields).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            // SECURITY: fixed host, not editable.
            .url("https://licence-server.example/api/v1/android/" + action)
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            // Hard cap: refuse bodies larger than 16 KiB.
            val text = response.body?.source()?.let { source ->
                if (source.request(16L * 1024 + 1))
                    throw IOException("Licence response too large")
                source.readUtf8()
            } ?: ""

            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            val strings = json?.entrySet()
                ?.mapNotNull { (key, value) ->
                    // Only string values are kept
                    if (value.isJsonPrimitive && value.asJsonPrimitive.isString)
                        key to value.asString
                    else null
                }?.toMap() ?: emptyMap()

            return Reply(
                status = response.code,
                fields = strings,
                // A licence reply carries the expected product and protocol fields.
                isLicenceReply = strings["product"] == "" && strings["protocol"] == "1",
            )
        }
    }
}
