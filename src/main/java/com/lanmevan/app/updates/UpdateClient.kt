/*
 * Fetches a release manifest over HTTPS and downloads the APK it describes, both on the IO
 * dispatcher. check reads the reply into memory under a size cap and passes the UTF-8 text to
 * UpdateManifestVerifier.parseAndVerify. download takes an UpdateManifest and streams its
 * downloadUrl into a .part file under the cache's updates folder, hashing as it goes. It renames
 * the file to .apk only when the byte count and SHA-256 match the manifest. Both calls hook the
 * coroutine's job so that the blocking OkHttp call is cancelled if the coroutine fails or is
 * cancelled.
 */
package com.lanmevan.app.updates

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlin.io.use
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client follows no redirects, so any 3xx reply falls outside isSuccessful and is
 * reported as an HTTP error.
 */
class UpdateClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    suspend fun check(): UpdateManifest? = withContext(Dispatchers.IO) {
        val call = http.newCall(
            Request.Builder()
                .url("https://updates.example/api/v1/updates/android/android")
                .get()
                .build(),
        )
        // execute blocks the thread and ignores coroutine cancellation, so a non-null completion
        // cause cancels the call, which makes execute throw and frees the thread.
        val handle = coroutineContext.job.invokeOnCompletion { if (it != null) call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Update server returned HTTP ${response.code}")
                val body = response.body?.byteStream() ?: throw IOException("Empty update response")
                val buffer = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // The limit is checked before each write, so a body of exactly 131,072 bytes
                    // passes. For example, 130,000 buffered plus a read of 8,192 gives 138,192 and
                    // throws.
                    val read = body.read(chunk)
                    if (read < 0) break
                    // The manifest is capped at 128 KiB
                    if (buffer.size() + read > 131_072) {
                        throw IOException("Update response is too large")
                    }
                    buffer.write(chunk, 0, read)
                }
                // Whatever parseAndVerify returns, including null, becomes the result of check.
                UpdateManifestVerifier.parseAndVerify(buffer.toString(Charsets.UTF_8.name()))
            }
        } finally {
            // Disposing removes the handler so it cannot fire after the call has already finished.
            handle.dispose()
        }
    }

    suspend fun download(
        context: Context,
        release: UpdateManifest,
        progress: (Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val updateDirectory = File(context.cacheDir, "updates")
        // mkdirs returns false for a folder that already exists, hence the exists test first.
        val directoryReady = updateDirectory.exists() || updateDirectory.mkdirs()
        if (!directoryReady) {
            throw IOException("Cannot prepare update storage")
        }
        // Keep 32 MiB free on top of the APK size
        if (
            updateDirectory.usableSpace <
            release.size + 33_554_432L
        ) {
            // For example, a 50 MiB APK needs 50 MiB plus 33,554,432 bytes usable.
            throw UpdateStorageException()
        }
        // Leftover .part and .apk files from any earlier version are removed, so at most one
        // update is kept. listFiles returns null if the folder cannot be listed, and then nothing
        // is deleted.
        updateDirectory.listFiles()?.forEach {
            if (it.name.endsWith(".part") || it.name.endsWith(".apk")) it.delete()
        }
        val partial = File(updateDirectory, "update-${release.versionCode}.part")
        val destination = File(updateDirectory, "update-${release.versionCode}.apk")
        val call = http.newCall(Request.Builder().url(release.downloadUrl).get().build())
        val handle = coroutineContext.job.invokeOnCompletion { if (it != null) call.cancel() }
        try {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("APK download returned HTTP ${response.code}")
                    }
                    val source = response.body?.byteStream() ?: throw IOException("Empty APK download")
                    val digest = MessageDigest.getInstance("SHA-256")
                    var transferred = 0L
                    var lastProgress = 0L
                    partial.outputStream().buffered().use { output ->
                        val chunk = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each chunk, so cancellation stops the loop between
                            // reads.
                            coroutineContext.ensureActive()
                            val read = source.read(chunk)
                            if (read < 0) break
                            transferred += read
                            // Aborts as soon as the running total passes the manifest size, before
                            // the excess bytes are written.
                            if (transferred > release.size) {
                                throw IOException("APK is larger than the signed manifest")
                            }
                            digest.update(chunk, 0, read)
                            output.write(chunk, 0, read)
                            // For example, with a size of 600 KiB and full 64 KiB reads, this
                            // reports at 256 KiB, 512 KiB and 600 KiB.
                            if (transferred - lastProgress >= 256 * 1024 || transferred == release.size) {
                                progress(transferred)
                                lastProgress = transferred
                            }
                        }
                    }
                    // Catches a stream that ended early.
                    if (transferred != release.size) {
                        throw IOException("APK size does not match the signed manifest")
                    }
                    // Produces lowercase hex, and the comparison is case-sensitive.
                    val checksum = digest.digest().joinToString("") { "%02x".format(it) }
                    if (checksum != release.sha256) {
                        throw IOException("APK checksum does not match the signed manifest")
                    }
                }
                // Runs after the use block has closed and flushed the output.
                if (!partial.renameTo(destination)) {
                    throw IOException("Cannot finish the verified APK download")
                }
                destination
            } catch (error: Exception) {
                // Any failure, including cancellation, deletes the partial file and then rethrows.
                partial.delete()
                throw error
            }
        } finally {
            handle.dispose()
        }
    }
}
