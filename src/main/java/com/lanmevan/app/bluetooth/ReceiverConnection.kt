package com.lanmevan.app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.lanmevan.app.chc.BatteryStatus
import com.lanmevan.app.chc.ChcFrameDecoder
import com.lanmevan.app.chc.ChcPowerStatusDecoder
import com.lanmevan.app.chc.ChcPrecision
import com.lanmevan.app.chc.ChcPrecisionDecoder
import com.lanmevan.app.chc.ChcTransport
import com.lanmevan.app.debug.BluetoothDebugInfo
import com.lanmevan.app.debug.ConnectionDiagnostics
import com.lanmevan.app.debug.HexDump
import com.lanmevan.app.debug.JCommandDebugInfo
import com.lanmevan.app.debug.ProtocolClassifier
import com.lanmevan.app.debug.RawChunkLogEntry
import com.lanmevan.app.debug.ReceiverStreamSegmenter
import com.lanmevan.app.debug.StreamRates
import com.lanmevan.app.debug.escapedAscii
import com.lanmevan.app.nmea.NmeaFramer
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.CRC32
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

internal const val RESPONSE_WINDOW_MS = 5000L

internal const val BATTERY_QUERY_MS = 30_000L

internal const val BASELINE_MS = 3_000L

private const val MAX_LINE_CHARS = 512

internal const val CHUNK_LOG_CAPACITY = 200

/**
 * Tag for raw-stream debugging logs (`logcat -s LanmeVan-BT`).
 */
internal const val TAG = "LanmeVan-BT"

/**
 * Public, unlike the other limits here, so code outside this file can read it.
 */
const val MAX_AUTO_RECONNECT_ATTEMPTS = 5

/**
 * Standard Serial Port Profile UUID.
 */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Bluetooth link to a GNSS receiver, over RFCOMM or GeoMeasure BLE.
 *
 * A single supervisor coroutine opens the link, runs the read/write session and
 * reconnects after unexpected drops. [connect] and [disconnect] may be called
 * from any thread; they are serialised by a mutex.
 */
class ReceiverConnection(
    private val scope: CoroutineScope,
    /** Connection event diagnostics. */
    val diagnostics: ConnectionDiagnostics = ConnectionDiagnostics(),
    private val socketOpener: (suspend (address: String) -> BluetoothSocket?)? = null,
    /** Delay before reconnect attempt [attempt] (1-based). */
    private val backoff: (attempt: Int) -> Long = { attempt -> min(attempt * 1500L, 8000L) },
    /** App context, required for GeoMeasure BLE links. */
    private val context: Context? = null,
) {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state

    private val _target = MutableStateFlow<ReceiverTarget?>(null)
    /** The receiver the service is connected (or reconnecting) to; null when idle. */
    val target: StateFlow<ReceiverTarget?> = _target

    private val _linkStats = MutableStateFlow(LinkStats())
    /** Cumulative link health counters for the current connection (see [LinkStats]). */
    val linkStats: StateFlow<LinkStats> = _linkStats

    /** Invoked with the correction byte count after each correction write. */
    var onCorrectionsWritten: (byteCount: Int) -> Unit = {}

    /** An NMEA sentence tagged with the observation generation it was received in. */
    data class ReceivedSentence(val sentence: String, val generation: Long)

    // Bounded buffer that drops the oldest sentence when the collector falls behind.
    private val _incomingLines = MutableSharedFlow<ReceivedSentence>(
        extraBufferCapacity = 512,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val incomingLines: SharedFlow<ReceivedSentence> = _incomingLines.asSharedFlow()

    private var nmeaFramer = NmeaFramer()
    @Volatile
    private var droppedSentences = 0

    /** Receiver-stream data rates. */
    val streamRates = StreamRates()

    private val _debugInfo = MutableStateFlow(BluetoothDebugInfo())
    /** Raw Bluetooth traffic statistics for the debug panel (see [BluetoothDebugInfo]). */
    val debugInfo: StateFlow<BluetoothDebugInfo> = _debugInfo

    private val _chunkLog = MutableStateFlow<List<RawChunkLogEntry>>(emptyList())
    /** Rolling log of the last 200 received BT chunks for the raw diagnostics panel. */
    val chunkLog: StateFlow<List<RawChunkLogEntry>> = _chunkLog

    /** CHC binary frame decoder; fed only when the profile supports CHC configuration. */
    private var chcDecoder = ChcFrameDecoder()

    private val _chcStats = MutableStateFlow(ChcStats())
    /** Diagnostics for the `$&`/`$%` binary framing channel (see [ChcStats]). */
    val chcStats: StateFlow<ChcStats> = _chcStats

    private val _battery = MutableStateFlow(BatteryStatus.UNKNOWN)
    /** Latest receiver battery state decoded from CHC blocks. */
    val battery: StateFlow<BatteryStatus> = _battery

    // Live precision decoded from CHC solution blocks.
    private val _precision = MutableStateFlow(ChcPrecision())
    val precision: StateFlow<ChcPrecision> = _precision

    init {
        hookBattery(chcDecoder)

        // Poll the battery every 30 s while the link reports connected.
        scope.launch {
            _state.collectLatest { state -> pollBatteryStatus(state) }
        }
    }

    private suspend fun pollBatteryStatus(state: ConnectionState) {
        // Not connected, or no battery support: reset both readings to defaults and stop.
        if (state !is ConnectionState.Connected || !supportsBattery) {
            _battery.value = BatteryStatus.UNKNOWN
            _precision.value = ChcPrecision()
            return
        }
        // Repeats every 30 seconds until the calling coroutine is cancelled.
        while (true) {
            requestBatteryStatus()
            delay(BATTERY_QUERY_MS)
        }
    }

    /** Receiver profile selected at connect time. */
    private val _profile = MutableStateFlow(ReceiverProfile.chcI50)
    val profile: StateFlow<ReceiverProfile> = _profile
    val correctionFraming: CorrectionFraming? get() = profile.value.capabilities.corrections
    private val supportsBattery: Boolean get() = profile.value.capabilities.batteryQuery == ReceiverCommandFamily.EXISTING_CHCNAV
    val supportsChcConfiguration: Boolean get() = profile.value.capabilities.configuration == ReceiverCommandFamily.EXISTING_CHCNAV
    /** Queues a battery status query; returns false when unsupported or not connected. */
    fun requestBatteryStatus(): Boolean {
        if (!supportsBattery || _state.value !is ConnectionState.Connected) return false
        val frames = synchronized(seqLock) {
            val (frames, nextSeq) = ChcTransport.frame(ChcTransport.buildBatteryQueryPacket(), txSeq)
            txSeq = nextSeq; frames
        }
        frames.forEach { outgoing.trySend(Outgoing(it)) }
        return true
    }
    // Capture state (sequence lock guards txSeq).
    private val seqLock = Any()
    private var txSeq = 0
    private val captureLock = Any()
    private val captureRx = ByteArrayOutputStream()
    private var captureTx: ByteArray? = null
    private var captureStartedAt: Long? = null
    private val recentRaw = ArrayDeque<Pair<Long, ByteArray>>()

    private val _jCommandDebug = MutableStateFlow<JCommandDebugInfo?>(null)
    /** Capture of the last user command and its response (debug panel only). */
    val jCommandDebug: StateFlow<JCommandDebugInfo?> = _jCommandDebug

    // All outgoing bytes are written from a single dedicated coroutine
    // (see writeLoop) so writes never interleave on the wire.
    private val outgoing = Channel<Outgoing>(capacity = 64)
    private val observationGenerationCounter = AtomicLong()

    /** Incremented on each connect, drop and disconnect; stale data carries an older value. */
    val observationGeneration: Long get() = observationGenerationCounter.get()

    // Serialises connect()/disconnect() so a disconnect can never interleave with
    // the connect-switch teardown it races against.
    private val lifecycleMutex = Mutex()

    // `wantConnected` and `socket` are volatile so other threads can read/close them cheaply.
    @Volatile private var wantConnected = false
    @Volatile private var socket: BluetoothSocket? = null
    private var supervisor: Job? = null
    private var bleCorrections: GeoMeasureCorrections? = null
    private val _bleCorrectionError = MutableStateFlow<String?>(null)
    val bleCorrectionError: StateFlow<String?> = _bleCorrectionError
    /** Called when a BLE correction upload fails. */
    var onBleCorrectionFailure: () -> Unit = {}

    /** Drops any corrections queued on the BLE link. */
    fun discardBleCorrections() {
        bleCorrections?.discardQueued()
    }

    /** Queues correction frames on the GeoMeasure BLE link if they belong to the current session. */
    fun sendGeoMeasureCorrections(
        frames: List<ByteArray>,
        receivedAt: Long,
        generation: Long,
        active: () -> Boolean,
    ) {
        val corrections = bleCorrections
        val connectedSince = _linkStats.value.connectedSince
        if (corrections == null || connectedSince == null || receivedAt < connectedSince ||
            generation != observationGeneration || _state.value !is ConnectionState.Connected
        ) return
        val age = (System.currentTimeMillis() - receivedAt).coerceAtLeast(0L)
        for (frame in frames) {
            if (!corrections.offer(frame, receivedAt, age, active)) recordBleDrop(frame.size)
        }
    }

    private fun recordBleDrop(bytes: Int) {
        _linkStats.update { it.copy(droppedOutgoingBytes = it.droppedOutgoingBytes + bytes) }
    }

    /**
     * Opens a persistent link to [address].
     *
     * If a supervisor is already active for the same address and profile and
     * [restart] is false, this is a no-op. Otherwise any active link is stopped
     * first. The link is reopened automatically after an unexpected drop until
     * [disconnect].
     */
    fun connect(address: String, deviceName: String?, restart: Boolean = false, profile: ReceiverProfile = ReceiverProfile.chcI50) {
        scope.launch {
            lifecycleMutex.withLock {
                val active = supervisor?.isActive == true
                if (!restart && active && _target.value?.address == address && _profile.value == profile) {
                    Log.i(TAG, "connect($address) ignored: already active")
                    return@withLock
                }
                if (active) stopLocked()
                _profile.value = profile
                resetSessionState(address, deviceName)
                wantConnected = true
                _target.value = ReceiverTarget(address, deviceName)

                val mode = if (profile.usesGeoMeasureBle) Dispatchers.Main.immediate else Dispatchers.IO
                supervisor = scope.launch(mode) { superviseProfile(address, profile) }
            }
        }
    }

    /**
     * Every profile uses the same supervision loop; only the GeoMeasure BLE flag differs.
     */
    private suspend fun superviseProfile(address: String, profile: ReceiverProfile): Unit =
        superviseLoop(address, profile.usesGeoMeasureBle)


    private fun resetSessionState(address: String, deviceName: String?) {
        _battery.value = BatteryStatus.UNKNOWN
        _precision.value = ChcPrecision() // fresh session ≠ stale solution
        synchronized(captureLock) {
            captureTx = null; captureStartedAt = null; captureRx.reset(); recentRaw.clear()
        }
        _jCommandDebug.value = null
        _debugInfo.value = BluetoothDebugInfo(deviceName, address)
        _chunkLog.value = emptyList()
        chcDecoder = ChcFrameDecoder().also(::hookBattery)
        _chcStats.value = ChcStats()
        nmeaFramer = NmeaFramer()
        droppedSentences = 0
        streamRates.reset()
        txSeq = 0
        _linkStats.value = LinkStats()
        _bleCorrectionError.value = null
        drainOutgoing()
    }

    /** Wire up a freshly built CHC stream decoder (battery + solution blocks). */
    private fun hookBattery(decoder: ChcFrameDecoder) {
        decoder.onBlock = { blockId, data ->
            ChcPowerStatusDecoder
                .decode(blockId, data)?.let { _battery.value = it }
            _precision.value = ChcPrecisionDecoder
                .update(_precision.value, blockId, data, System.currentTimeMillis())
        }
    }


    /** May be called from any thread; tears the link down asynchronously. */
    fun disconnect() {
        scope.launch { lifecycleMutex.withLock { stopLocked() } }
    }

    /**
     * Queues RTCM corrections for the receiver, framed as the profile requires.
     * Returns the number of bytes queued, or 0 when the payload was dropped.
     */
    fun sendCorrections(
        rtcm: ByteArray,
        receivedAt: Long = System.currentTimeMillis(),
        generation: Long = observationGeneration,
    ): Int {
        val framing = correctionFraming
        if (profile.value.usesGeoMeasureBle || framing == null || generation != observationGeneration ||
            _state.value !is ConnectionState.Connected
        ) {
            _linkStats.update { it.copy(droppedOutgoingBytes = it.droppedOutgoingBytes + rtcm.size) }
            return 0
        }
        val payload = when (framing) {
            CorrectionFraming.RAW_RTCM -> rtcm
            CorrectionFraming.CHC_FRAMED -> synchronized(seqLock) {
                val (frames, nextSeq) = ChcTransport.frameRtcm(rtcm, txSeq)
                txSeq = nextSeq
                _chcStats.update {
                    it.copy(framesOut = it.framesOut + frames.size, lastFrameOutAt = System.currentTimeMillis())
                }
                val stream = ByteArrayOutputStream()
                for (frame in frames) stream.write(frame)
                stream.toByteArray()
            }
        }
        if (!outgoing.trySend(Outgoing(payload, receivedAt, rtcm.size, generation)).isSuccess) {
            _linkStats.update { it.copy(droppedOutgoingBytes = it.droppedOutgoingBytes + rtcm.size) }
            diagnostics.event("Correction queue full; complete payload discarded")
            return 0
        }
        return payload.size
    }

    /** Queues a CHC command setting the GGA output rate; returns false when unsupported or not connected. */
    fun requestGgaRate(rateCode: Int): Boolean {
        if (!supportsChcConfiguration || _state.value !is ConnectionState.Connected) return false
        val frames = synchronized(seqLock) {
            val (frames, nextSeq) = ChcTransport.frame(ChcTransport.buildSetGgaRatePacket(rateCode), txSeq)
            txSeq = nextSeq; frames
        }
        frames.forEach { outgoing.trySend(Outgoing(it)) }
        Log.i(
            TAG,
            "CMD queued (user/setting): set GGA output rate code 0x${"%04X".format(rateCode)}  TX HEX=" +
                HexDump.toHex(frames.first(), 64),
        )
        return true
    }

    /** Sends `$[command]` to the receiver and opens a response capture window. */
    fun sendCommand(command: String) {
        if (!supportsChcConfiguration || _state.value !is ConnectionState.Connected) {
            Log.w(TAG, "sendCommand($command) ignored: not connected")
            return
        }
        val bytes = "\$$command\r\n".toByteArray(Charsets.US_ASCII)
        val now = System.currentTimeMillis()
        val baseline = synchronized(captureLock) {
            recentRaw.removeAll { now - it.first > BASELINE_MS }
            val stream = ByteArrayOutputStream()
            for (entry in recentRaw) stream.write(entry.second)
            captureTx = bytes
            captureStartedAt = null
            captureRx.reset()
            stream.toByteArray()
        }
        _jCommandDebug.value = JCommandDebugInfo(
            "\$$command", bytes, null, baseline, BASELINE_MS, ByteArray(0), RESPONSE_WINDOW_MS, false, null, null,
        )
        Log.i(
            TAG,
            "CMD queued (user-triggered): \$$command  TX HEX=${HexDump.toHex(bytes, 64)}" +
                "  TX ASCII=${escapedAscii(bytes)}",
        )
        outgoing.trySend(Outgoing(bytes))
    }

    /** Requires [lifecycleMutex]. Called only from disconnect()/connect(). */
    private suspend fun stopLocked() {
        val job = supervisor
        wantConnected = false
        // Discard any pre-disconnect queued or in-flight observations immediately.
        observationGenerationCounter.incrementAndGet()
        diagnostics.ended("User disconnected")
        // The session ended: clear the connected timestamp so the health indicator
        // reports DISCONNECTED rather than HEALTHY. Cumulative counters persist.
        _linkStats.update { it.copy(connectedSince = null, reconnectStopped = false) }
        if (job == null) {
            if (_state.value !is ConnectionState.Error) {
                _state.value = ConnectionState.Disconnected
            }
            return
        }

        // DISCONNECTING: close the socket now so a blocked read()/connect() unwinds
        // immediately, and cancel the supervisor.
        _state.value = ConnectionState.Disconnecting
        Log.i(TAG, "Disconnecting: closing socket, cancelling supervisor")
        closeSocketNow()
        job.cancelAndJoin()

        supervisor = null
        drainOutgoing()
        _state.value = ConnectionState.Disconnected
        Log.i(TAG, "Disconnected")
    }

    /**
     * The single supervisor loop. Opens the link (the ONLY place that does),
     * runs the read/write session, and after an unexpected drop retries after a
     * backoff delay. Consecutive open failures are retried at most five times.
     */
    private suspend fun superviseLoop(address: String, useBle: Boolean) {
        var attempt = 0
        var reason = ""
        while (wantConnected) {
            _state.value =
                if (attempt == 0) ConnectionState.Connecting
                else ConnectionState.Reconnecting(attempt, reason)

            Log.i(TAG, "Opening ${if (useBle) "GeoMeasure BLE" else "RFCOMM"} receiver link")
            var connectedOnce = false
            try {
                reason = if (useBle) {
                    runGeoMeasure(address) { connectedOnce = true; markConnected() }
                } else {
                    val opened = socketOpener?.invoke(address) ?: openSocket(address)
                    socket = opened
                    connectedOnce = true
                    markConnected()
                    runIo(opened)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reason = when {
                    e is GeoMeasureLinkFailure -> e.message ?: ""
                    useBle && e is SecurityException -> "Grant Bluetooth permission to connect GeoMeasure."
                    useBle -> "GeoMeasure BLE connection failed. Check Bluetooth and select the receiver again."
                    connectedOnce -> "Connection lost (${e.javaClass.simpleName})"
                    else -> "Connection failed (${e.javaClass.simpleName})"
                }
                if (!connectedOnce) {
                    // Open phase — the single socket-open path; never concurrent.
                    diagnostics.event(reason)
                    if (wantConnected) {
                        // Only transport-open failures are retried.
                        val retryableOpen = e is IOException &&
                            (e !is GeoMeasureLinkFailure || e.retry)
                        if (retryableOpen && attempt < MAX_AUTO_RECONNECT_ATTEMPTS) {
                            attempt++
                            diagnostics.event("Reconnect attempt $attempt of $MAX_AUTO_RECONNECT_ATTEMPTS")
                            _linkStats.update { it.copy(reconnectAttempts = it.reconnectAttempts + 1) }
                            delay(backoff(attempt))
                            continue
                        }
                        if (retryableOpen) {
                            giveUpReconnecting(address, if (useBle) reason else null)
                        } else {
                            // Non-retryable: hold the message until the user disconnects,
                            // retries, or picks another receiver.
                            _state.value = ConnectionState.Error(reason)
                            wantConnected = false
                        }
                    }
                    return
                }
            } finally {
                closeSocketNow()
            }

            if (!wantConnected) return

            // We were connected and the link dropped (peer closed, out of range, ...).
            // The retry counter restarts at 1, so the five-attempt limit applies to
            // consecutive open failures, not to a live link that dropped.
            observationGenerationCounter.incrementAndGet()
            diagnostics.ended(reason)
            Log.w(TAG, "Link dropped: $reason")
            _linkStats.update {
                it.copy(unexpectedDrops = it.unexpectedDrops + 1, lastDropReason = reason,
                    lastDropAt = System.currentTimeMillis(), connectedSince = null)
            }
            attempt = 1
            _linkStats.update { it.copy(reconnectAttempts = it.reconnectAttempts + 1) }
            _state.value = ConnectionState.Reconnecting(attempt, reason)
            delay(backoff(attempt))
        }
    }

    private fun markConnected() {
        drainOutgoing()
        nmeaFramer = NmeaFramer()
        chcDecoder = ChcFrameDecoder().also(::hookBattery)
        observationGenerationCounter.incrementAndGet()
        diagnostics.connected()
        _linkStats.update { it.copy(connectCount = it.connectCount + 1,
            connectedSince = System.currentTimeMillis()) }
        _state.value = ConnectionState.Connected
    }

    private suspend fun runGeoMeasure(
        address: String,
        onReady: () -> Unit,
    ): String {
        val generation = Ref.LongRef().apply { element = -1L }
        val gatt = GeoMeasureGatt { chunk -> consumeIncoming(chunk, generation.element) }
        gatt.run(checkNotNull(context), address) { mtu ->
            runGeoMeasureSession(gatt, onReady, generation, mtu)
        }
        return "GeoMeasure BLE closed"
    }

    /** The BLE session: queues corrections for the GATT link until the link ends. */
    private suspend fun runGeoMeasureSession(
        gatt: GeoMeasureGatt,
        onReady: () -> Unit,
        generation: Ref.LongRef,
        correctionSize: Int,
    ) {
        val bleSession = GeoMeasureCorrections(
            correctionSize,
            { SystemClock.elapsedRealtime() },
            { time -> delay(time) },
            { bytes -> gatt.write(bytes) },
            { bytes, milliseconds ->
                val now = System.currentTimeMillis()
                // update retries on contention, so timestamp and byte total change together.
                _debugInfo.update { old ->
                    old.copy(
                        lastSentAt = now,
                        totalBytesSent = old.totalBytesSent + bytes,
                    )
                }
                diagnostics.written(milliseconds)
                onCorrectionsWritten(bytes)
            },
            ::recordBleDrop,
            { message ->
                // Failures reported after the link has gone away are ignored.
                if (gatt.alive) {
                    _bleCorrectionError.value = message
                    diagnostics.event(message)
                    onBleCorrectionFailure()
                }
            },
        )
        bleCorrections = bleSession
        // Clears any error left by an earlier session.
        _bleCorrectionError.value = null
        onReady()
        // Records the observation generation this session started under.
        generation.element = observationGeneration
        try {
            bleSession.run()
            // Once run() returns, the session stays open until cancellation; finally then detaches and
            // closes it.
            awaitCancellation()
        } finally {
            bleCorrections = null
            bleSession.close()
        }
    }

    private fun giveUpReconnecting(address: String, error: String?) {
        Log.w(TAG, "Reconnect to $address stopped after 5 failed attempts")
        // Mark the outcome for the health indicator *before* flipping Disconnected.
        wantConnected = false
        _linkStats.update { it.copy(connectedSince = null, reconnectStopped = true) }
        drainOutgoing()
        _state.value = error?.let { ConnectionState.Error(it) } ?: ConnectionState.Disconnected
    }

    /** Blocking connect — only ever invoked from the supervisor. */
    private suspend fun openSocket(address: String): BluetoothSocket {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: error("No Bluetooth adapter on this device")
        if (!adapter.isEnabled) error("Bluetooth is turned off")
        val device = adapter.getRemoteDevice(address)
        // Cancelled first because an active discovery scan slows RFCOMM connects.
        adapter.cancelDiscovery()
        val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        // Published before connect() so a disconnect can close it and unblock the open.
        socket = newSocket
        try {
            newSocket.connect()
        } catch (exception: IOException) {
            closeSocketNow()
            throw exception
        }
        // A stop requested during the blocking connect closes the new socket instead of returning it.
        if (!wantConnected) {
            closeSocketNow()
            throw CancellationException("stopped while connecting")
        }
        return newSocket
    }

    /**
     * Run the reader and writer as two coroutines on [Dispatchers.IO]. When
     * one of them finishes, the other is cancelled.
     *
     * Returns the first failure reason recorded by either side, or "socket
     * closed" if neither side reported one.
     */
    private suspend fun runIo(sock: BluetoothSocket): String = coroutineScope {
        // Both jobs may fail; compareAndSet from null keeps only the first reason recorded.
        val failureReason = AtomicReference<String?>(null)
        val input = sock.inputStream
        val output = sock.outputStream

        val readerJob = launch(Dispatchers.IO) { readerLoop(input, failureReason) }
        val writerJob = launch(Dispatchers.IO) {
            try {
                writeLoop(output)
            } catch (io: IOException) {
                failureReason.compareAndSet(null,
                    "Bluetooth write interrupted (${io.javaClass.simpleName})")
            } finally {
                // Close the socket so a read blocked on the other side returns.
                closeSocketNow()
            }
        }

        // Whichever job ends first cancels the other.
        readerJob.invokeOnCompletion { writerJob.cancel() }
        // The cancel calls are idempotent, so having both handlers fire when the jobs end together is
        // harmless.
        writerJob.invokeOnCompletion { readerJob.cancel() }
        // Waits for both jobs, so the cancelled side has also finished before the reason is read.
        joinAll(readerJob, writerJob)

        failureReason.get() ?: "socket closed"
    }

    private suspend fun readerLoop(
        input: InputStream?,
        reason: AtomicReference<String?>,
    ) {
        try {
            readLoop(input!!)
        } catch (exception: IOException) {
            val message = when (exception) {
                is EOFException -> "Receiver stream closed. Receiver power state unknown."
                else -> "Bluetooth read interrupted (${exception.javaClass.simpleName})"
            }
            // Keeps only the first reason; a reason already set is not overwritten.
            reason.compareAndSet(null, message)
        } finally {
            // Runs on every exit, including cancellation and non-IO exceptions.
            closeSocketNow()
        }
    }

    /** Length-agnostic read loop feeding the NMEA framer. */
    private suspend fun readLoop(input: InputStream) {
        val buffer = ByteArray(4096)
        val generation = observationGeneration
        while (true) {
            val n = input.read(buffer)
            if (n < 0) throw EOFException("receiver stream ended")
            coroutineContext.ensureActive()
            if (n == 0) continue
            consumeIncoming(buffer.copyOf(n), generation)
        }
    }

    private fun consumeIncoming(chunk: ByteArray, generation: Long) {
        val sentences = try {
            nmeaFramer.feed(chunk)
        } catch (e: IllegalArgumentException) {
            diagnostics.event("Malformed NMEA rejected")
            nmeaFramer = NmeaFramer()
            emptyList()
        }
        diagnostics.received(sentences.isNotEmpty())
        for (sentence in sentences) {
            if (!_incomingLines.tryEmit(ReceivedSentence(sentence, generation))) {
                // Never block the read loop; count the dropped sentence.
                droppedSentences += 1
                streamRates.onDroppedSentence()
                Log.w(TAG, "Sentence flow full; dropped a sentence (total $droppedSentences)")
            }
        }
        recordIncomingChunk(chunk, sentences.size)
    }

    /** Single blocking-write consumer — serialises every receiver link write. */
    private suspend fun writeLoop(output: OutputStream) {
        for (item in outgoing) {
            val pkt = item.bytes
            val correctionAt = item.correctionAt
            if (correctionAt != null) {
                val currentGeneration = item.generation; val age = System.currentTimeMillis() - correctionAt
                if (currentGeneration != observationGeneration || age > 5000L) {
                    _linkStats.update { s -> s.copy(droppedOutgoingBytes = s.droppedOutgoingBytes + item.correctionBytes) }
                    diagnostics.event("Stale queued correction discarded")
                    continue
                }
            }
            try {
                output.write(pkt)
                output.flush()
            } catch (e: IOException) {
                diagnostics.event(if (item.correctionBytes > 0) "Bluetooth correction write failed" else "Bluetooth write failed")
                throw e
            }
            val now = System.currentTimeMillis()
            val crc = CRC32().also { it.update(pkt) }.value
            Log.d(TAG, "TX ${pkt.size}B crc32=$crc written to receiver")
            _debugInfo.update { it.copy(totalBytesSent = it.totalBytesSent + pkt.size, lastSentAt = now) }
            item.correctionAt?.let { diagnostics.written(it) }
            if (item.correctionBytes > 0) onCorrectionsWritten(item.correctionBytes)
            onCommandWritten(pkt, now)
        }
    }

    /** Drops any bytes queued for a link that is gone. */
    private fun drainOutgoing() {
        while (outgoing.tryReceive().isSuccess) Unit
    }

    private fun closeSocketNow() {
        val s = socket
        socket = null
        if (s != null) {
            try {
                s.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Feed one raw received chunk into the debug statistics and the rolling
     * [_chunkLog].
     *
     * [sentenceCount] is the number of complete NMEA sentences the [NmeaFramer] framed
     * from this same chunk.
     */
    private fun recordIncomingChunk(chunk: ByteArray, sentenceCount: Int) {
        val now = System.currentTimeMillis()
        val hint = ProtocolClassifier.classify(chunk)
        val previewBytes = chunk.copyOf(minOf(chunk.size, 72))
        val hexPreview = HexDump.render(previewBytes)

        _debugInfo.update {
            it.copy(totalBytesReceived = it.totalBytesReceived + chunk.size, lastReceivedAt = now,
                lastChunk = chunk, lastProtocolGuess = hint)
        }
        _chunkLog.value = (_chunkLog.value + RawChunkLogEntry(now, chunk.size, hint, hexPreview))
            .takeLast(CHUNK_LOG_CAPACITY)
        streamRates.onRx(now, chunk.size, sentenceCount)
        streamRates.setParserCounters(nmeaFramer.checksumFailures, nmeaFramer.discardedBytes)

        // CHC binary framing is decoded only for profiles that support CHC configuration.
        if (!supportsChcConfiguration) return
        captureIncoming(chunk, now)
        val beforePackets = chcDecoder.packetCount
        chcDecoder.feed(chunk, now)
        val newPackets = chcDecoder.packetCount - beforePackets
        repeat(newPackets) { streamRates.onChcPacket() }
        _chcStats.update {
            it.copy(
                framesIn = chcDecoder.frameCount,
                badTrailers = chcDecoder.badTrailerCount,
                packetsIn = chcDecoder.packetCount,
                blockIdCounts = chcDecoder.blockIdCounts,
                lastPacketAt = chcDecoder.lastPacket?.timestamp ?: it.lastPacketAt,
            )
        }
    }

    // ── Command + response capture ──

    /**
     * Called when the writer has actually put bytes on the air.  If they are the
     * pending command, start its bounded capture window.  Only the first write
     * after a send opens the window; a re-send writes a fresh command and resets.
     */
    private fun onCommandWritten(bytes: ByteArray, now: Long) {
        val opened = synchronized(captureLock) {
            val pending = captureTx
            if (pending != null && captureStartedAt == null && bytes.contentEquals(pending)) {
                captureStartedAt = now; true
            } else false
        }
        if (!opened) return
        _jCommandDebug.update { it?.copy(txAt = now) }
        // Close the window after 5 s even if nothing else arrives.
        scope.launch(Dispatchers.Default) {
            delay(RESPONSE_WINDOW_MS)
            val stillCurrent = synchronized(captureLock) { captureTx === bytes && captureStartedAt == now }
            if (stillCurrent) finalizeCommandCapture()
        }
    }

    /**
     * If a capture is open and within its window, record [chunk] and republish the
     * sample.  Always retains [chunk] in the recent-bytes ring used as the baseline
     * for the next command.
     */
    private fun captureIncoming(chunk: ByteArray, now: Long) {
        val snapshot = synchronized(captureLock) {
            recentRaw.addLast(now to chunk)
            recentRaw.removeAll { now - it.first > 8000L }
            val start = captureStartedAt
            if (start == null || captureTx == null || now - start > RESPONSE_WINDOW_MS) {
                return
            }
            captureRx.write(chunk)
            captureRx.toByteArray()
        }
        _jCommandDebug.update { it?.copy(rxBytes = snapshot) }
    }

    /**
     * Close the capture window: freeze the captured bytes, republish, and log a
     * labelled dump of the response.
     */
    private fun finalizeCommandCapture() {
        val response = synchronized(captureLock) {
            val bytes = captureRx.toByteArray()
            captureTx = null          // stop further appends for this window
            bytes
        }
        val current = _jCommandDebug.value ?: return
        val segmented = ReceiverStreamSegmenter.segment(response)
        val baseline = ReceiverStreamSegmenter.segment(current.baselineBytes)
        _jCommandDebug.value = current.copy(
            rxBytes = response,
            complete = true,
            baselineSegmented = baseline,
            rxSegmented = segmented,
        )
        Log.i(TAG, "J-CMD ${current.command} RESPONSE WINDOW 5000ms: ${response.size} bytes total")
        response.toList().chunked(300).forEachIndexed { index, part ->
            Log.i(TAG, "J-CMD RX HEX[$index]: " + part.joinToString(" ") { "%02X".format(it) })
        }
        Log.i(TAG, "J-CMD RX printable: ${escapedAscii(response)}")
        Log.i(
            TAG,
            "J-CMD segmentation: nmea=${segmented.nmeaSentences.size} (${segmented.nmeaBytes}B), " +
                "\$>lines=${segmented.jResponseLines.size} (${segmented.jResponseBytes}B), " +
                "\$\$frames=${segmented.chcFrames.size} (${segmented.chcBytes}B), " +
                "unclassified=${segmented.unclassified.size}B; " +
                "baseline: nmea=${baseline.nmeaSentences.size}, " +
                "\$>lines=${baseline.jResponseLines.size}, " +
                "unclassified=${baseline.unclassified.size}B",
        )
        for (line in segmented.jResponseLines) {
            Log.i(TAG, "J-CMD \$> line: $line")
        }
    }

    private data class Outgoing(
        val bytes: ByteArray,
        val correctionAt: Long? = null,
        val correctionBytes: Int = 0,
        val generation: Long? = null,
    )

}
