package com.lanmevan.app.ntrip

import android.util.Log
import com.lanmevan.app.debug.NtripDebugInfo
import com.lanmevan.app.debug.RtcmFrameDecoder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal const val TAG = "LanmeVan-NTRIP"
internal const val CONNECT_TIMEOUT_MS = 10_000
internal const val READ_TIMEOUT_MS = 20_000

internal const val GGA_INTERVAL_MS = 5_000L
/**
 * 30 s spans six 5 s GGA send intervals.
 */
internal const val GGA_MAX_AGE_MS = 30_000L

/**
 * NTRIP client over a raw [Socket].
 *
 * Lifecycle:
 *  - Network I/O runs on Dispatchers.IO via one supervised coroutine launched
 *    in the injected scope.
 *  - Stale-socket detection: SO_TIMEOUT 20s on reads (a vanishing caster can't
 *    pend forever), so a login with no RTCM for 20s is dropped, and a 30s
 *    GGA-staleness guard.
 *  - Auto-reconnect with linear backoff (2s, 4s, 6s … capped 15s) on any
 *    transport drop.
 *  - 401 / ERROR / SOURCETABLE replies → fatal, no retry.
 */
class NtripClient(private val scope: CoroutineScope) {

    private val _state = MutableStateFlow<NtripLinkState>(NtripLinkState.Disconnected)
    val state: StateFlow<NtripLinkState> = _state

    private val _stats = MutableStateFlow(NtripLinkStats())
    val stats: StateFlow<NtripLinkStats> = _stats

    /** Each correction chunk is tagged with its arrival time (for age metrics) and
     *  the session serial of the connection it came from. */
    data class CorrectionChunk(val bytes: ByteArray, val receivedAt: Long, val session: Long)

    /**
     * A SharedFlow with no replay, so late collectors never see earlier chunks.
     */
    private val _rtcmBytes = MutableSharedFlow<CorrectionChunk>(extraBufferCapacity = 64)
    val rtcmBytes: SharedFlow<CorrectionChunk> = _rtcmBytes.asSharedFlow()

    private val _debugInfo = MutableStateFlow(NtripDebugInfo())
    val debugInfo: StateFlow<NtripDebugInfo> = _debugInfo

    private val lifecycleMutex = Mutex()
    private var supervisor: Job? = null

    @Volatile private var socket: Socket? = null
    @Volatile private var wantConnected = false
    @Volatile private var lastGga: String? = null
    @Volatile private var lastGgaAt: Long = 0L

    /** Bumped each time a new caster session reaches LoggedIn. */
    @Volatile var sessionSerial: Long = 0L
        private set

    /** Session serial while a caster connection is actively forwarding RTCM, else null. */
    @Volatile private var forwardingSession: Long? = null

    private var frameDecoder = RtcmFrameDecoder()
    @Volatile private var sendGgaEnabled = true
    private val writeLock = Any()

    /** True if [session] is the caster session that is live right now. */
    fun isCurrentCorrectionSession(session: Long): Boolean =
        wantConnected && forwardingSession == session && _state.value is NtripLinkState.LoggedIn

    fun updateLastGga(sentence: String) {
        lastGga = sentence
        lastGgaAt = System.currentTimeMillis()
    }

    /** Records correction bytes that were forwarded to the rover. */
    fun markForwarded(byteCount: Int) {
        val now = System.currentTimeMillis()
        _debugInfo.update {
            it.copy(totalRtcmBytesForwarded = it.totalRtcmBytesForwarded + byteCount, lastForwardedAt = now)
        }
    }

    fun connect(profile: CorsProfile) {
        scope.launch {
            lifecycleMutex.withLock {
                // A supervisor that ended on a Fatal result is no longer active, so no stop is
                // needed there.
                if (supervisor?.isActive == true) {
                    // Reconfigure: drop everything, then start fresh.
                    stopLocked()
                }
                wantConnected = true
                // Debug info, stats and the frame decoder are reset for each connect, so their
                // counts cover only this profile.
                _debugInfo.value = NtripDebugInfo()
                _stats.value = NtripLinkStats()
                frameDecoder = RtcmFrameDecoder()
                sendGgaEnabled = profile.sendGga
                Log.i(TAG, "Starting session to caster ${profile.host}:${profile.port}/${profile.mountpoint} (GGA ${if (profile.sendGga) "on" else "off"})")
                supervisor = scope.launch(Dispatchers.IO) { superviseLoop(profile) }
            }
        }
    }

    fun disconnect() {
        // Cleared outside the mutex, before the stop coroutine gets to run.
        forwardingSession = null  // the session stops counting as live right away
        scope.launch { lifecycleMutex.withLock { stopLocked() } }
    }

    private suspend fun stopLocked() {
        wantConnected = false
        // With no active supervisor, only the transitional states are reset. A Fatal state such as
        // Unauthorized stays visible.
        val job = supervisor?.takeIf { it.isActive } ?: run {
            if (_state.value is NtripLinkState.Reconnecting || _state.value is NtripLinkState.Connecting)
                _state.value = NtripLinkState.Disconnected
            return
        }
        // A blocking socket read or connect does not react to coroutine cancellation. Closing the
        // socket first makes it throw, so cancelAndJoin can finish.
        closeSocketNow()
        job.cancelAndJoin()
        supervisor = null
        _state.value = NtripLinkState.Disconnected
        Log.i(TAG, "Disconnected from caster")
    }

    private suspend fun superviseLoop(profile: CorsProfile) {
        var consecutiveFailures = 0
        var lastReason: String? = null
        while (wantConnected) {
            _state.value = if (consecutiveFailures == 0) NtripLinkState.Connecting
            else NtripLinkState.Reconnecting(consecutiveFailures, lastReason)

            val end = try {
                runSession(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SessionEnd.Dropped(e.message ?: e.javaClass.simpleName, wasLoggedIn = false)
            }

            closeSocketNow()

            // A stop during the session ends the loop here, without publishing a Reconnecting
            // state.
            if (!wantConnected) break
            when (end) {
                is SessionEnd.Fatal -> {
                    Log.e(TAG, "Fatal: ${end.state}")
                    _state.value = end.state
                    wantConnected = false
                    return
                }
                is SessionEnd.Dropped -> {
                    Log.w(TAG, "Session dropped: ${end.reason} (wasLoggedIn=${end.wasLoggedIn})")
                    lastReason = end.reason
                    // An established session dying is a fresh outage; consecutive
                    // failures before ever reaching LoggedIn escalate the backoff.
                    consecutiveFailures = if (end.wasLoggedIn) 1 else consecutiveFailures + 1
                    _stats.update {
                        it.copy(
                            reconnectAttempts = it.reconnectAttempts + 1,
                            unexpectedDrops = it.unexpectedDrops + if (end.wasLoggedIn) 1 else 0,
                            lastDropReason = end.reason,
                            lastDropAt = System.currentTimeMillis(),
                            loggedInSince = null,
                        )
                    }
                    _state.value = NtripLinkState.Reconnecting(consecutiveFailures, lastReason)
                    // Linear backoff: 1 failure waits 2s, 7 wait 14s, 8 or more wait the 15s cap.
                    delay(minOf(2000L * consecutiveFailures, 15_000L))
                }
            }
        }
    }

    /** Open socket, send request, read until RTCM flows (returns) or fails. */
    private suspend fun runSession(profile: CorsProfile): SessionEnd =
        withContext(Dispatchers.IO) {
            var loggedIn = false
            try {
                val sock = Socket()
                // Published before connect so closeSocketNow can also abort a connect that is
                // still pending.
                socket = sock
                sock.connect(InetSocketAddress(profile.host, profile.port), CONNECT_TIMEOUT_MS)
                // The read timeout applies to both the header phase and the RTCM phase. Connect
                // has its own 10s limit.
                sock.soTimeout = READ_TIMEOUT_MS
                sock.tcpNoDelay = true

                val input = sock.getInputStream()
                val output = sock.getOutputStream()

                // The login request and GGA lines share one output stream. The lock keeps their
                // bytes from interleaving.
                synchronized(writeLock) {
                    output.write(buildLoginRequest(profile))
                    output.flush()
                }

                // ── headers phase (raw byte scan) ────────────────────────────
                val headerParser = HeaderParser()
                val headBuf = ByteArray(4096)
                var body: ByteArray? = null
                while (body == null) {
                    val n = try {
                        input.read(headBuf)
                    } catch (e: SocketTimeoutException) {
                        // Timeouts before login pass wasLoggedIn false, which escalates the
                        // backoff.
                        return@withContext SessionEnd.Dropped("no response from caster within 20s", false)
                    }
                    if (n < 0) return@withContext SessionEnd.Dropped("caster closed the connection before replying", false)
                    when (val r = headerParser.feed(headBuf, n)) {
                        is HeaderResult.Ok -> {
                            Log.i(TAG, "Caster responded: ${r.statusLine}")
                            _debugInfo.update { it.copy(lastStatusLine = r.statusLine) }
                            body = r.body
                        }
                        is HeaderResult.Fail -> {
                            _debugInfo.update { it.copy(lastStatusLine = r.statusLine) }
                            return@withContext SessionEnd.Fatal(r.state)
                        }
                        HeaderResult.Pending -> {} // keep reading
                    }
                }

                // ── logged in: start GGA ticker, forward RTCM ────────────────
                sessionSerial += 1
                forwardingSession = sessionSerial
                loggedIn = true
                _state.value = NtripLinkState.LoggedIn
                _stats.update { it.copy(loginCount = it.loginCount + 1, loggedInSince = System.currentTimeMillis()) }
                // coroutineScope waits for ggaJob, so the finally cancel is what lets it return
                // once readRtcm ends.
                coroutineScope {
                    val ggaJob = launch(Dispatchers.IO) { ggaLoop(this, output) }
                    try {
                        // Bytes that arrived together with the headers are forwarded before any
                        // newly read data, which keeps the stream in order.
                        if (body.isNotEmpty()) handleRtcm(body)
                        readRtcm(input, headBuf)
                    } finally {
                        ggaJob.cancel()
                    }
                }
            } catch (e: IOException) {
                SessionEnd.Dropped(e.message ?: e.javaClass.simpleName, loggedIn)
            } finally {
                // Runs on every exit, including cancellation, so isCurrentCorrectionSession turns
                // false as soon as the session ends.
                forwardingSession = null
            }
        }

    private suspend fun readRtcm(input: java.io.InputStream, buf: ByteArray): SessionEnd {
        while (true) {
            val n = try {
                input.read(buf)
            } catch (e: SocketTimeoutException) {
                return SessionEnd.Dropped("no RTCM data for 20s", wasLoggedIn = true)
            }
            if (n < 0) return SessionEnd.Dropped("caster closed the connection", wasLoggedIn = true)
            // An empty read emits nothing.
            if (n == 0) continue
            // buf is reused by the next read, so each emitted chunk gets its own copy.
            handleRtcm(buf.copyOf(n))
        }
    }

    private suspend fun handleRtcm(chunk: ByteArray) {
        val nowMs = System.currentTimeMillis()
        frameDecoder.feed(chunk)
        // The CRC only tags the chunk in the debug log.
        val crc = CRC32().apply { update(chunk) }.value
        Log.d(TAG, "RTCM chunk received: ${chunk.size}B crc32=$crc (validFrames=${frameDecoder.validFrameCount}, invalidFrames=${frameDecoder.invalidFrameCount}, lastMsgType=${frameDecoder.lastMessageType})")

        _debugInfo.update { cur ->
            cur.copy(
                totalRtcmBytesReceived = cur.totalRtcmBytesReceived + chunk.size,
                firstRtcmAt = cur.firstRtcmAt ?: nowMs,
                lastRtcmAt = nowMs,
                validRtcmFrames = frameDecoder.validFrameCount,
                invalidRtcmFrames = frameDecoder.invalidFrameCount,
                lastRtcmMessageType = frameDecoder.lastMessageType,
                rtcmTypeCounts = frameDecoder.messageTypeCounts,
            )
        }
        // With 64 extra buffer slots and the default suspend policy, a slow collector stalls this
        // call and therefore the socket reads. With no collectors the chunk is discarded.
        _rtcmBytes.emit(CorrectionChunk(chunk, nowMs, sessionSerial))
    }

    private suspend fun ggaLoop(scope: CoroutineScope, output: java.io.OutputStream) {
        var lastSentAt = 0L
        while (scope.isActive) {
            val gga = lastGga
            val now = System.currentTimeMillis()
            // The GGA is sent at most every 5s, and only while it is less than 30s old. Example:
            // updated at t=0, sent at 0, 5, … 25s, then held until a new sentence arrives.
            // lastSentAt starting at 0 makes the first eligible tick send immediately.
            if (sendGgaEnabled && gga != null && now - lastGgaAt < GGA_MAX_AGE_MS && now - lastSentAt >= GGA_INTERVAL_MS) {
                try {
                    synchronized(writeLock) {
                        output.write((gga + "\r\n").toByteArray(Charsets.US_ASCII))
                        output.flush()
                    }
                    lastSentAt = now
                    _stats.update { it.copy(ggaSent = it.ggaSent + 1) }
                    Log.d(TAG, "GGA sent to caster")
                } catch (e: IOException) {
                    Log.e(TAG, "GGA send failed: ${e.message}")
                    // Closing the socket makes the reader's blocking read throw, so runSession
                    // ends as Dropped with wasLoggedIn true.
                    closeSocketNow()   // force the reader out of its blocking read; superviseLoop reconnects
                    return
                }
            }
            delay(1_000)
        }
    }

    private fun buildLoginRequest(profile: CorsProfile): ByteArray {
        val userPass = "${profile.username}:${profile.password}"
        val auth = Base64.getEncoder().encodeToString(userPass.toByteArray(Charsets.UTF_8))
        return buildString {
            append("GET /").append(profile.mountpoint).append(" HTTP/1.0\r\n")
            append("User-Agent: NTRIP LanmeVan/0.1\r\n")
            append("Authorization: Basic ").append(auth).append("\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)
    }

    private fun closeSocketNow() {
        val s = socket
        // Cleared before close, so a second call finds null and does nothing.
        socket = null
        try { s?.close() } catch (_: IOException) {}
    }

    // ── NTRIP header parsing ─────────────────────────────────────────────────
    //
    // Casters answer with one of two wire framings:
    //   • HTTP-style "HTTP/1.x 200 OK" (or "ICY <code> …") + headers + CRLFCRLF
    //     blank line
    //   • bare "ICY 200 OK" line + single CRLF, body immediately after
    // A wrong assumption about the framing either discards the first bytes of
    // the RTCM stream or blocks until those bytes arrive on their own.
    // Both framings are parsed; anything else is rejected loudly instead of
    // being mistaken for the body.
    private sealed interface HeaderResult {
        data class Ok(val statusLine: String, val body: ByteArray) : HeaderResult
        data class Fail(val statusLine: String, val state: NtripLinkState) : HeaderResult
        data object Pending : HeaderResult
    }

    private class HeaderParser {
        private val acc = ByteArrayOutputStream()

        fun feed(chunk: ByteArray, len: Int): HeaderResult {
            acc.write(chunk, 0, len)
            // acc holds every byte received so far, and the whole buffer is re-parsed on each
            // feed, so a header split across reads is still found.
            val bytes = acc.toByteArray()
            // Below 6 bytes, no prefix test is attempted.
            if (bytes.size < 6) return HeaderResult.Pending
            // ISO_8859_1 maps every byte to exactly one char, so indices found in text are also
            // byte indices into bytes. The copyOfRange calls below depend on that.
            val text = bytes.toString(Charsets.ISO_8859_1)
            // Truncated to 80 chars because it is only used for display and error text.
            val statusLine = text.substringBefore("\r\n").substringBefore('\n').take(80)

            // A caster replying with its SOURCETABLE does not serve the
            // requested mountpoint.
            if (text.startsWith("SOURCETABLE")) {
                return HeaderResult.Fail(statusLine,
                    NtripLinkState.Error("Mountpoint not found: the caster returned its SOURCETABLE instead of a stream"))
            }

            // Checked before the generic HTTP/ICY branch, which would otherwise require a
            // CRLFCRLF.
            if (text.startsWith("ICY 200")) {
                // Some casters send HTTP-style header lines after "ICY 200 OK" and
                // only then the body. If the byte right after the status line is a
                // printable character, such a header block follows and is consumed
                // up to the CRLFCRLF, so it is not forwarded as RTCM bytes.
                val firstCrLf = text.indexOf("\r\n")
                if (firstCrLf < 0) return HeaderResult.Pending
                val afterStatus = bytes.copyOfRange(firstCrLf + 2, bytes.size)
                if (afterStatus.isNotEmpty()) {
                    val c = afterStatus[0].toInt() and 0xFF
                    // Printable ASCII means header text follows. An RTCM 3 frame starts with 0xD3,
                    // which is outside this range, so it is treated as body.
                    if (c in 0x20..0x7E) {
                        // Header block follows the status line — find its end.
                        val endIdx = text.indexOf("\r\n\r\n", firstCrLf)
                        if (endIdx < 0) {
                            // Header bytes are capped at 4096 while the end marker is missing.
                            return if (bytes.size > 4096) tooLong(statusLine) else HeaderResult.Pending
                        }
                        // +4 skips the CRLFCRLF itself.
                        return HeaderResult.Ok(statusLine, bytes.copyOfRange(endIdx + 4, bytes.size))
                    }
                }
                // Bare ICY: single CRLF ends the header block; binary body follows.
                return HeaderResult.Ok(statusLine, afterStatus)
            }

            if (text.startsWith("HTTP/") || text.startsWith("ICY ")) {
                // Validate by status code: 401 maps to Unauthorized (fatal,
                // username/password hint).
                val code = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                val headerEnd = text.indexOf("\r\n\r\n")
                return when {
                    code == 401 -> HeaderResult.Fail(statusLine,
                        NtripLinkState.Unauthorized("401 Unauthorized - check username/password"))
                    code == 200 -> {
                        if (headerEnd < 0)
                            if (bytes.size > 4096) tooLong(statusLine) else HeaderResult.Pending
                        else HeaderResult.Ok(statusLine, bytes.copyOfRange(headerEnd + 4, bytes.size))
                    }
                    // No readable status code yet: keep reading.
                    code == null -> if (bytes.size > 4096) tooLong(statusLine) else HeaderResult.Pending
                    // Any other status code is a hard failure —
                    // never wait for a body that will never come.
                    else -> HeaderResult.Fail(statusLine,
                        NtripLinkState.Error("Caster replied: $statusLine"))
                }
            }

            if (text.startsWith("ERROR")) {
                return HeaderResult.Fail(statusLine,
                    NtripLinkState.Error("Caster replied: $statusLine"))
            }
            // Unknown framing: fail with a clear message instead of forwarding
            // garbage bytes to the rover as if they were RTCM.
            return HeaderResult.Fail(statusLine,
                NtripLinkState.Error("Unrecognised caster reply: \"${statusLine.filter { it in ' '..'~' }}\""))
        }

        private fun tooLong(firstLine: String) = HeaderResult.Fail(
            firstLine,
            NtripLinkState.Error("Caster header too long / malformed"),
        )
    }

    private sealed interface SessionEnd {
        data class Dropped(val reason: String, val wasLoggedIn: Boolean) : SessionEnd
        data class Fatal(val state: NtripLinkState) : SessionEnd
    }
}
