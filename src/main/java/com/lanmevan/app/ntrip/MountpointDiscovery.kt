/*
 * Retrieves an NTRIP caster's sourcetable and turns it into a list of mountpoints. fetch opens a
 * raw socket on the IO dispatcher and sends a GET / request, with Basic credentials when a
 * username is given. It accepts either a bare "SOURCETABLE 200" status or an HTTP 200 status,
 * reads the body line by line or, for chunked HTTP replies, chunk by chunk, and hands the text to
 * parse. parse keeps only STR records, reads fixed field positions into MountpointInfo and drops
 * repeated names. Limits on line count, characters and socket timeouts bound the work.
 */
package com.lanmevan.app.ntrip

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

object MountpointDiscovery {
    /**
     * Fields are split on ';' with no quoting, so positions are fixed: 1 name, 3 format, 7
     * network, 8 country, 9 and 10 coordinates, 11 NMEA flag, 15 authentication; absent, blank or
     * unparsable fields become null.
     */
    fun parse(lines: Sequence<String>): List<MountpointInfo> = lines
        .filter { it.startsWith("STR;") }
        .mapNotNull { line ->
            val fields = line.split(';')
            val name = fields.getOrNull(1)?.trim().orEmpty()
            if (name.isBlank()) {
                null
            } else {
                // Authentication codes N, B and D are spelled out; any other non-blank code is
                // kept as written.
                MountpointInfo(
                    name = name,
                    format = fields.getOrNull(3)?.takeIf { it.isNotBlank() },
                    network = fields.getOrNull(7)?.takeIf { it.isNotBlank() },
                    country = fields.getOrNull(8)?.takeIf { it.isNotBlank() },
                    latitude = fields.getOrNull(9)?.toDoubleOrNull(),
                    longitude = fields.getOrNull(10)?.toDoubleOrNull(),
                    nmeaRequired = when (fields.getOrNull(11)) {
                        "1" -> true
                        "0" -> false
                        else -> null
                    },
                    authentication = when (fields.getOrNull(15)) {
                        "N" -> "None"
                        "B" -> "Basic"
                        "D" -> "Digest"
                        else -> fields.getOrNull(15)?.takeIf { it.isNotBlank() }
                    }
                )
            }
        }
        .distinctBy { it.name }
        .toList()

    /**
     * Invalid arguments throw IllegalArgumentException, caster failures throw
     * IllegalStateException via error, and cancelling the caller closes the socket.
     */
    suspend fun fetch(
        host: String,
        port: Int,
        username: String,
        password: String,
        timeoutMs: Int = 10_000
    ): List<MountpointInfo> = withContext(Dispatchers.IO) {
        // The host is written straight into the Host header, so '/', CR and LF are refused.
        require(host.isNotBlank() && host.none { it == '/' || it == '\r' || it == '\n' } && port in 1..65535) {
            "Enter a valid caster host and port"
        }
        require(timeoutMs in 1..60_000)

        Socket().use { socket ->
            // Closing the socket on cancellation unblocks pending reads.
            @OptIn(InternalCoroutinesApi::class)
            val closeOnCancel = coroutineContext.job.invokeOnCompletion(onCancelling = true) { socket.close() }
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // timeoutMs bounds the connect and then each blocking read.
                socket.soTimeout = timeoutMs
                // With a blank username no Authorization header is sent; otherwise
                // "username:password" is UTF-8 encoded and then Base64 encoded.
                val auth = if (username.isBlank()) "" else {
                    val credential = Base64.getEncoder()
                        .encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
                    "Authorization: Basic $credential\r\n"
                }
                socket.getOutputStream().write(
                    "GET / HTTP/1.0\r\nHost: $host\r\nUser-Agent: NTRIP GEO3NEX/1.0\r\nConnection: close\r\n$auth\r\n".toByteArray(Charsets.US_ASCII)
                )

                // ISO-8859-1 maps each byte to one char, so the character counts below match byte
                // counts.
                val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
                val status = input.readLine() ?: error("Caster closed without a response")
                // Checked before the 200 test so rejected credentials get their own message.
                if (status.contains(" 401 ") || status.contains(" 403 ")) {
                    error("Caster rejected the credentials")
                }
                if (!status.startsWith("SOURCETABLE 200") && !(status.startsWith("HTTP/1.") && status.contains(" 200 "))) {
                    error("Caster did not provide a sourcetable")
                }
                val lines = mutableListOf<String>()
                var bytes = 0
                // A SOURCETABLE reply skips header handling; any header lines it carries are
                // collected, but parse discards them because they lack the STR prefix.
                var inHeaders = status.startsWith("HTTP/")
                var chunked = false
                while (lines.size < 5_000) {
                    val line = input.readLine() ?: break
                    // Line terminators are not counted toward the 2,000,000 limit.
                    bytes += line.length
                    if (bytes > 2_000_000) error("Sourcetable is too large")
                    if (inHeaders) {
                        if (line.startsWith("Transfer-Encoding:", ignoreCase = true) &&
                            line.contains("chunked", ignoreCase = true)
                        ) chunked = true
                        if (line.isEmpty()) {
                            // In chunked mode the blank line ends this loop, leaving the reader at
                            // the first chunk-size line.
                            if (!chunked) inHeaders = false else break
                        }
                        continue
                    } else if (line == "ENDSOURCETABLE") break
                    lines += line
                }
                // Returns the parsed list from the use block as the result of withContext.
                if (!chunked) return@use parse(lines.asSequence())

                val body = StringBuilder()
                while (body.length < 2_000_000) {
                    // Each chunk opens with a hex size line whose ';' extensions are dropped, so
                    // "1a" gives 26 characters; size 0 ends the body.
                    val size = input.readLine()?.substringBefore(';')?.trim()
                        ?: error("Malformed chunked sourcetable")
                    val length = size.toIntOrNull(16) ?: error("Malformed chunked sourcetable")
                    if (length == 0) break
                    // Compared against the remaining budget so the total stays within 2,000,000.
                    if (length > 2_000_000 - body.length) error("Sourcetable is too large")
                    val buffer = CharArray(length)
                    var offset = 0
                    while (offset < length) {
                        // read may return fewer characters than asked for, so this repeats until
                        // the chunk is full.
                        val count = input.read(buffer, offset, length - offset)
                        if (count < 0) error("Incomplete sourcetable")
                        offset += count
                    }
                    body.append(buffer)
                    // Consumes the CRLF that follows each chunk's data.
                    input.readLine()
                }
                parse(body.lineSequence())
            } finally {
                // Removes the cancellation handler so it does not stay registered on the job after
                // fetch returns.
                closeOnCancel.dispose()
            }
        }
    }
}
