/*
 * Central view model that joins the Bluetooth receiver link, the NTRIP caster client and the GNSS
 * state the UI shows. Every receiver line goes through onReceiverLine, which counts sentence types
 * and records precision evidence. Fix, DOP and GST flows are updated only while the receiver is
 * Connected. Coroutines launched in init collect the receiver and NTRIP state flows to couple CORS
 * with the link, forward corrections and drop queued BLE corrections. A one-second loop ages out
 * stale DOP, GST and positions. User actions write through SettingsStore first and then mirror the
 * value into a private MutableStateFlow that is exposed read-only.
 */
package com.lanmevan.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.bluetooth.BluetoothManager
import com.lanmevan.app.bluetooth.BluetoothReadiness
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverConnection
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.bluetooth.ReceiverPowerAvailability
import com.lanmevan.app.bluetooth.ReceiverPowerCapabilities
import com.lanmevan.app.bluetooth.ReceiverProfile
import com.lanmevan.app.bluetooth.ReceiverTarget
import com.lanmevan.app.chc.RtcmMessageExtractor
import com.lanmevan.app.debug.ConnectionDiagnostics
import com.lanmevan.app.debug.RtkTestPhase
import com.lanmevan.app.debug.RtkTestState
import com.lanmevan.app.debug.StabilityMonitor
import com.lanmevan.app.debug.TestEvent
import com.lanmevan.app.nmea.CombinedDopTracker
import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.nmea.GgaFix
import com.lanmevan.app.nmea.GstSample
import com.lanmevan.app.nmea.NmeaParser
import com.lanmevan.app.nmea.NmeaSentence
import com.lanmevan.app.nmea.PrecisionDiagnostics
import com.lanmevan.app.nmea.PrecisionRules
import com.lanmevan.app.nmea.SentenceEvidence
import com.lanmevan.app.nmea.precisionEvidenceReport
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.CorsReceiverCoupling
import com.lanmevan.app.ntrip.NtripClient
import com.lanmevan.app.ntrip.NtripLinkState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Log tags.
internal const val TAG_BRIDGE = "LanmeVan-Bridge"

/**
 * Tag for the manual RTK test log, used by testLog and finishTest. TAG_BRIDGE covers the rest of
 * the bridge logging.
 */
internal const val TAG_TEST = "LanmeVan-Test"

/**
 * All coroutines started here run in viewModelScope, so they are cancelled when the view model is
 * cleared.
 */
class SurveyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the starting values of several flows at construction: CORS profile, last receiver,
     * auto-connect flags and the GGA rate opt-in. Each setter writes here before it updates the
     * matching flow.
     */
    private val settings = SettingsStore(application)
    internal val btManager = BluetoothManager(application)
    val connectionDiagnostics = ConnectionDiagnostics()
    /**
     * Receives the same connectionDiagnostics instance that onReceiverLine reports observations
     * and solution changes to, so link events and GNSS events end up in one diagnostics object.
     */
    internal val receiver = ReceiverConnection(viewModelScope, connectionDiagnostics, context = application)
    internal val ntrip = NtripClient(viewModelScope)
    internal val monitor = StabilityMonitor()
    internal var rtcmExtractor = RtcmMessageExtractor()
    /**
     * Holds the coroutine of the latest applyGgaRate call. That call cancels the previous job
     * before it launches a new one, so only one rate request or confirmation loop from
     * applyGgaRate is live at a time.
     */
    internal var ggaRateJob: Job? = null

    val bluetoothState = receiver.state
    /**
     * A getter, so each read fetches the receiver's current value rather than a snapshot taken at
     * construction.
     */
    val observationGeneration: Long get() = receiver.observationGeneration
    val bluetoothTarget = receiver.target
    /** Profile of the receiver on the current connection. */
    val activeReceiverProfile = receiver.profile
    val linkStats = receiver.linkStats
    /** Non-retryable BLE correction error; null while corrections can be sent. */
    val bleCorrectionError = receiver.bleCorrectionError
    val ntripState = ntrip.state
    val ntripStats = ntrip.stats
    val stability = monitor.stats
    val bluetoothDebugInfo = receiver.debugInfo
    val ntripDebugInfo = ntrip.debugInfo
    val chunkLog = receiver.chunkLog
    /** CHCNAV decoder statistics for the receiver stream. */
    val chcStats = receiver.chcStats
    /** Receiver battery; null until the receiver has answered. */
    val receiverBattery = receiver.battery
    /** Per-stream raw and decoded byte rates; diagnostic only. */
    val streamRates = receiver.streamRates.stats
    val jCommandDebug = receiver.jCommandDebug

    /**
     * Gets a copy of messageCounts at most about once per second, so collectors never hold the map
     * that onReceiverLine keeps mutating.
     */
    private val _messageTypeCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val messageTypeCounts = _messageTypeCounts.asStateFlow()
    /**
     * Running tally of every received line by tag. It is never reset here, so counts cover the
     * whole life of the view model.
     */
    private val messageCounts = HashMap<String, Int>()

    /**
     * The most recent GGA from a Connected receiver, whatever its quality, INVALID included.
     * invalidateCurrentPosition sets it back to null.
     */
    private val _latestFix = MutableStateFlow<GgaFix?>(null)
    val latestFix = _latestFix.asStateFlow()
    private val _satelliteCount = MutableStateFlow(0)
    val satelliteCount = _satelliteCount.asStateFlow()

    /**
     * Wall-clock milliseconds at which the last GGA was accepted. The tick loop's 12 s staleness
     * check, freshFix and the RTK baseline loop all read it.
     */
    private val _lastFixAt = MutableStateFlow<Long?>(null)
    val lastFixAt = _lastFixAt.asStateFlow()
    /** Last solution known to contain a position. Invalid fixes never replace it. */
    private val _lastKnownFix = MutableStateFlow<GgaFix?>(null)
    val lastKnownFix = _lastKnownFix.asStateFlow()
    /**
     * Cleared only when a receiver is chosen or the saved receiver is reconnected.
     * invalidateCurrentPosition leaves it, so a drop or a GGA gap does not erase the last usable
     * position.
     */
    private val _lastKnownFixAt = MutableStateFlow<Long?>(null)
    val lastKnownFixAt = _lastKnownFixAt.asStateFlow()
    /** Last PDOP/HDOP/VDOP reported by the paired receiver. */
    data class DopSample(
        val pdop: Double?,
        val hdop: Double?,
        val vdop: Double?,
        val at: Long,
    )
    /**
     * Set from combinedDop on each GSA while connected. The tick loop sets it to null once
     * PrecisionRules.fresh reports the sample's time as stale.
     */
    private val _latestDop = MutableStateFlow<DopSample?>(null)
    val latestDop = _latestDop.asStateFlow()
    /**
     * Holds the latest GST with its arrival time. Like the DOP sample, the tick loop clears it
     * when it is no longer fresh.
     */
    private val _latestGst = MutableStateFlow<GstSample?>(null)
    val latestGst = _latestGst.asStateFlow()
    /** Decoded CHCNAV binary precision. */
    val binaryPrecision = receiver.precision
    /**
     * Fed every line while the receiver is Connected. The tick loop copies its snapshot into
     * _precisionSources once per second.
     */
    internal val precisionEvidence = PrecisionDiagnostics()
    internal val combinedDop = CombinedDopTracker()
    internal val _precisionSources = MutableStateFlow<Map<String, SentenceEvidence>>(emptyMap())
    val precisionSources = _precisionSources.asStateFlow()
    /**
     * Starts from the saved profile. saveCorsProfile persists changes, while useCorsProfile and
     * clearAccountCors only replace the value in memory.
     */
    internal val _corsProfile = MutableStateFlow(settings.loadCors())
    val corsProfile = _corsProfile.asStateFlow()
    /**
     * Builds a multi-line text from precisionEvidenceReport using the current connection, fix, GST
     * and DOP state. It then appends the CHCNAV block counts, the binary DOP and 0430 uncertainty
     * samples, and uncertaintySourceStatus.
     */
    fun precisionSourceReport(): String {
        val base = precisionEvidenceReport(
            entries = _precisionSources.value,
            connected = receiver.state.value is ConnectionState.Connected,
            now = System.currentTimeMillis(),
            fix = _latestFix.value,
            gst = _latestGst.value,
            dopAvailable = _latestDop.value != null,
        )
        // Formats each block id as four hex digits with its count, joined with ", ". For example,
        // id 0x40C seen 5 times gives "0x040C=5".
        val counts = receiver.chcStats.value.blockIdCounts.entries.joinToString { "0x%04X=%d".format(it.key, it.value) }
        val bDop = binaryPrecision.value.dop
        val b430 = binaryPrecision.value.uncertainty
        return base +
            "\nCHCNAV binary block counts: $counts" +
            "\nX10 040C DOP sample=$bDop; X10 0430 direct uncertainty sample=$b430" +
            "\n" + uncertaintySourceStatus()
    }

    /**
     * Reads the clock once, so the binary and GST freshness lines are judged against the same
     * instant. A missing sample prints false instead of failing.
     */
    fun uncertaintySourceStatus(): String {
        val now = System.currentTimeMillis()
        val b = binaryPrecision.value
        val gga = _latestFix.value
        return buildString {
            appendLine("0430 reception: ${b.uncertaintyEvidence ?: "not observed this session"}")
            appendLine("Binary uncertainty fresh: ${b.uncertainty?.let { PrecisionRules.fresh(it.at, now) } ?: false}")
            appendLine("GST fresh: ${_latestGst.value?.let { PrecisionRules.fresh(it.at, now) } ?: false}")
            appendLine("Current GGA quality: ${gga?.fixQuality ?: "absent"}; invalid/unknown quality suppresses uncertainty")
            appendLine("0430 output is not requested by GEO3NEX. The reference TX capture explicitly sets its output rate; if absent here, receiver-side output must be checked before authorizing a change.")
            append("GST epoch match required; GGA UTC=${gga?.timeUtc ?: "absent"}, GST UTC=${_latestGst.value?.info?.timeUtc ?: "absent"}")
        }
    }

    /** GGA rate request state: off, sent, confirmed by the receiver, or unconfirmed. */
    enum class GgaRateState { OFF, SENT, CONFIRMED, UNCONFIRMED }
    /**
     * The default (OFF, empty target) means no request has been made. After a request, target
     * holds the label "1 Hz" or "5 s".
     */
    data class GgaRateStatus(val state: GgaRateState = GgaRateState.OFF, val target: String = "")

    /**
     * Depends only on whether the receiver is Connected at the moment of the call; it is not a
     * flow.
     */
    fun receiverPowerAvailability(): ReceiverPowerAvailability =
        ReceiverPowerCapabilities.availability(receiver.state.value is ConnectionState.Connected)

    private val _lastReceiver = MutableStateFlow(settings.loadLastReceiver())
    val lastReceiver = _lastReceiver.asStateFlow()
    /**
     * Derived from the saved receiver at construction through migrateLastReceiverProfile, and null
     * when no receiver was saved.
     */
    private val _lastReceiverProfile = MutableStateFlow(
        _lastReceiver.value?.let { settings.migrateLastReceiverProfile(it) },
    )
    val lastReceiverProfile = _lastReceiverProfile.asStateFlow()
    /**
     * Starts at the manufacturer of the saved receiver's profile, so it is null on a first run. In
     * that case startScan and connectToReceiver return early.
     */
    private val _selectedManufacturer = MutableStateFlow<ReceiverManufacturer?>(_lastReceiverProfile.value?.manufacturer)
    val selectedManufacturer = _selectedManufacturer.asStateFlow()

    private val _autoConnectReceiver = MutableStateFlow(settings.autoConnectReceiver)
    val autoConnectReceiver = _autoConnectReceiver.asStateFlow()
    internal val _autoConnectNtrip = MutableStateFlow(settings.autoConnectNtrip)
    val autoConnectNtrip = _autoConnectNtrip.asStateFlow()
    /** Opt-in request for 1 Hz GGA output; persisted in settings. */
    internal val _requestOneHzGga = MutableStateFlow(settings.requestOneHzGga)
    val requestOneHzGga = _requestOneHzGga.asStateFlow()

    /**
     * applyGgaRate moves this to SENT and then to CONFIRMED or UNCONFIRMED. A failed write leaves
     * the previous status in place.
     */
    internal val _ggaRateStatus = MutableStateFlow(GgaRateStatus())
    val ggaRateStatus = _ggaRateStatus.asStateFlow()

    /**
     * Only stores the preference; it does not call applyGgaRate itself.
     */
    fun setRequestOneHzGga(enabled: Boolean) {
        settings.requestOneHzGga = enabled
        _requestOneHzGga.value = enabled
    }

    /**
     * Choosing the manufacturer that is already selected does nothing. Otherwise the running scan
     * is cancelled and the list cleared, so devices found for the previous manufacturer disappear.
     * No new scan is started here.
     */
    fun selectManufacturer(manufacturer: ReceiverManufacturer) {
        if (_selectedManufacturer.value == manufacturer) return
        scanJob?.cancel()
        _devices.value = emptyList()
        _selectedManufacturer.value = manufacturer
    }
    /**
     * Asks the receiver for a new GGA output rate (1 Hz or every 5 s) after an optional delay,
     * then watches the real GGA arrivals to see whether their spacing actually changed.
     *
     * The status goes to SENT once the request was written, to CONFIRMED when the last
     * two arrival gaps fall inside the expected window, and to UNCONFIRMED when the
     * deadline passes without that happening.
     */
    fun applyGgaRate(oneHz: Boolean, delayMs: Long = 0L) {
        // Stops an earlier delayed request or confirmation loop, so an older label cannot
        // overwrite the status of this newer request.
        ggaRateJob?.cancel()
        ggaRateJob = viewModelScope.launch {
            val label = if (oneHz) "1 Hz" else "5 s"
            // Cancelling during this delay means no request is sent and the status is left as it
            // was.
            if (delayMs > 0) delay(delayMs)
            // Rate code passed to the receiver for the selected output rate.
            val rate = if (oneHz) 9 else 11
            // Taken before the write, so only GGAs after this instant count as evidence, and the
            // deadline below includes the time spent writing.
            val before = System.currentTimeMillis()
            if (!receiver.requestGgaRate(rate)) return@launch   // not sent (write failed) -> status is left unchanged
            _ggaRateStatus.value = GgaRateStatus(GgaRateState.SENT, label)

            // Detect from real arrivals: only GGAs received after the request count, and the
            // last two gaps between them must lie in the window expected for the new rate.
            // The slower rate gets a longer deadline so enough arrivals can be seen.
            val okGap: LongRange = if (oneHz) 700L..1500L else 3500L..6500L
            // For example, a 1 Hz request with before = 10_000 gives a deadline of 30_000, polled
            // every 500 ms. The 5 s rate allows 40 s.
            val deadlineAt = before + if (oneHz) 20_000L else 40_000L
            while (System.currentTimeMillis() < deadlineAt) {
                delay(500)
                // The arrivals are read from streamRates, which onReceiverLine tells the time of
                // each accepted GGA.
                val arrivals = receiver.streamRates.stats.value.recentGgaArrivals
                    .filter { it > before }
                if (arrivals.size >= 3) {
                    // At least three arrivals give two gaps. For example, arrivals at 1000, 2000
                    // and 3000 give gaps 1000 and 1000.
                    val gaps = arrivals.zipWithNext { a, b -> b - a }
                    // Only the two newest gaps are judged. If arrivals give gaps 5000 then 1000 at
                    // a 1 Hz request, the check fails on the 5000. It passes on a later poll once
                    // one more 1 s gap pushes the old gap out.
                    if (gaps.takeLast(2).all { it in okGap }) {
                        _ggaRateStatus.value = GgaRateStatus(GgaRateState.CONFIRMED, label)
                        Log.i(TAG_BRIDGE, "GGA output rate confirmed from arrivals: $label")
                        return@launch
                    }
                }
            }
            // Reached only when the deadline passes. Cancellation throws out of delay and never
            // reaches here.
            _ggaRateStatus.value = GgaRateStatus(GgaRateState.UNCONFIRMED, label)
            Log.w(TAG_BRIDGE, "GGA output rate $label was requested but the arrival spacing did not change")
        }
    }

    /**
     * Written by DeviceScanCollector through merge while a BLE scan runs, by startScan with the
     * bonded list, and cleared by selectManufacturer.
     */
    internal val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices = _devices.asStateFlow()
    internal val _scanning = MutableStateFlow(false)
    val scanning = _scanning.asStateFlow()
    internal val _scanError = MutableStateFlow<String?>(null)
    val scanError = _scanError.asStateFlow()
    /**
     * Only the latest scan job is kept. startScan cancels the previous one and makes the new work
     * wait for it to finish.
     */
    private var scanJob: Job? = null

    /**
     * Starts with the readiness at construction and changes only when refreshBluetoothReadiness
     * runs.
     */
    private val _readiness = MutableStateFlow(btManager.readiness())
    val readiness = _readiness.asStateFlow()
    private val _permissionPermanentlyDenied = MutableStateFlow(false)
    val permissionPermanentlyDenied = _permissionPermanentlyDenied.asStateFlow()

    private val _rtkTest = MutableStateFlow(RtkTestState())
    val rtkTest = _rtkTest.asStateFlow()
    /**
     * startRtkTest checks this job, so a second test cannot start while one is active.
     */
    private var testJob: Job? = null

    /** Couples the CORS connection with the receiver's correction link. */
    internal val corsCoupling = CorsReceiverCoupling()

    /**
     * Starts at 0, so the first received line publishes the counts at once (now - 0 > 1_000).
     */
    private var countsPublishedAt = 0L
    // True while the user has deliberately disconnected CORS; blocks
    // automatic NTRIP connects until the user connects again.
    internal var userStoppedCors = false

    /**
     * Each launch below is its own coroutine collecting the same flow independently, and each one
     * lives until viewModelScope is cancelled.
     */
    init {
        // Report how the previous process left the link lifecycle.
        val prefsLifecycle = application.getSharedPreferences("link_lifecycle", android.content.Context.MODE_PRIVATE)
        prefsLifecycle.getString("last_event", null)?.let { connectionDiagnostics.event("Previous lifecycle: $it") }
        // A stored pid that differs from this process's pid means the active flag was left set by
        // an earlier process. A missing pid reads as 0.
        if (prefsLifecycle.getBoolean("active", false) &&
            prefsLifecycle.getInt("pid", 0) != android.os.Process.myPid()
        ) connectionDiagnostics.event("Previous process ended with service active. Cause unknown; measurements were not resumed.")

        // Watch connection state to detect drops.
        viewModelScope.launch {
            receiver.state.collect(BluetoothMonitorCollector(this@SurveyViewModel))
        }
        viewModelScope.launch {
            ntrip.state.collect(NtripMonitorCollector(this@SurveyViewModel))
        }
        // Report corrections delivered to the receiver back to the NTRIP client.
        receiver.onCorrectionsWritten = MarkForwardedRef(ntrip)
        // A failed BLE correction delivery stops CORS as a user stop would.
        receiver.onBleCorrectionFailure = DisconnectCorsRef(this)
        refreshBluetoothReadiness()
        // Clear the previous position when the receiver connects again; the
        // state replayed on subscription is skipped.
        viewModelScope.launch {
            // A StateFlow drops an emission equal to the current value, so after the replayed
            // first value this runs once per change into Connected, not on repeated writes of the
            // same state.
            var firstEmission = true
            receiver.state.collect { state ->
                if (firstEmission) {
                    firstEmission = false
                    return@collect
                }
                if (state is ConnectionState.Connected) {
                    invalidateCurrentPosition("receiver connected")
                }
            }
        }
        // Auto-connect NTRIP once the receiver is first connected.
        viewModelScope.launch {
            receiver.state.collect(CorsAutoConnectCollector(Ref.BooleanRef().apply { element = true }, this@SurveyViewModel))
        }
        // Disconnect CORS when the receiver link is lost and reconnect it when the link returns.
        viewModelScope.launch {
            receiver.state.collect(CorsCouplingCollector(this@SurveyViewModel))
        }
        // Apply the requested GGA rate once per receiver connection; a drop cancels it and makes the
        // current position invalid.
        viewModelScope.launch {
            receiver.state.collect(ConnectionStateTracker(Ref.BooleanRef(), this@SurveyViewModel))
        }
        // Keep the foreground link service running while the receiver link is up or being restored.
        viewModelScope.launch {
            receiver.state.collect(ReceiverLinkServiceCollector(this@SurveyViewModel))
        }
        viewModelScope.launch {
            receiver.incomingLines.collect(ReceiverSentenceCollector(this@SurveyViewModel))
        }
        // Forward NTRIP corrections to the receiver.
        viewModelScope.launch(Dispatchers.IO) {
            ntrip.rtcmBytes.collect(
                CorrectionCollector(
                    this@SurveyViewModel,
                    Ref.LongRef().apply { element = -1L },
                    Ref.LongRef().apply { element = -1L },
                ),
            )
        }
        // StateFlow replays the current state on subscription. Corrections still queued on the BLE
        // link are dropped on every state other than LoggedIn, including connecting.
        viewModelScope.launch {
            ntrip.state.collect { state ->
                if (state !is NtripLinkState.LoggedIn) {
                    receiver.discardBleCorrections()
                }
            }
        }
        // Runs once per second for the life of the scope and ends only when delay throws on
        // cancellation. The monitors are ticked first, then precision evidence is published, then
        // stale samples and positions are dropped.
        viewModelScope.launch {
            while (true) {
                val now = System.currentTimeMillis()
                monitor.tick(now)
                receiver.streamRates.tick(now)
                _precisionSources.value = precisionEvidence.snapshot()
                // Clears the sample only when it is stale; a fresh sample stays as it is.
                _latestDop.value?.takeIf { !PrecisionRules.fresh(it.at, now) }?.let { _latestDop.value = null }
                _latestGst.value?.takeIf { !PrecisionRules.fresh(it.at, now) }?.let { _latestGst.value = null }
                // A position is current only while GGA keeps arriving.
                val last = _lastFixAt.value
                // For example, with the last GGA at 0 and a tick at 12_400, the gap is at least
                // 12_000, so the position is invalidated with "no GGA for 12 s". Invalidation sets
                // _lastFixAt to null, so later ticks do not repeat it until a new GGA arrives.
                if (last != null && now - last >= 12_000L) {
                    invalidateCurrentPosition("no GGA for ${(now - last) / 1000} s")
                }
                delay(1_000)
            }
        }
    }

    /** Drop only measurement-derived position state. Link status remains live. */
    internal fun invalidateCurrentPosition(reason: String) {
        combinedDop.clear()
        _latestDop.value = null
        _latestGst.value = null
        // Checked after the DOP and GST resets, so a call with no fix set clears only those.
        if (_lastFixAt.value != null || _latestFix.value != null) {
            Log.i(TAG_BRIDGE, "Current GNSS position invalidated: $reason")
            _lastFixAt.value = null
            _latestFix.value = null
            _satelliteCount.value = 0
            _latestDop.value = null
        }
    }

    /**
     * Collapses devices by address across both lists, duplicates inside one list included. A later
     * entry's non-null name and RSSI replace earlier ones, and bonded stays true once any entry
     * was bonded. For example, existing (name "R1", rssi -60, bonded) merged with incoming (no
     * name, rssi -70, unbonded) gives "R1", -70, bonded.
     */
    internal fun merge(
        existing: List<DiscoveredDevice>,
        incoming: List<DiscoveredDevice>,
    ): List<DiscoveredDevice> {
        val byAddress = LinkedHashMap<String, DiscoveredDevice>()
        for (d in existing + incoming) {
            val prev = byAddress[d.address]
            // Keep the best non-null name and RSSI seen for an address.
            val merged =
                if (prev == null) {
                    d
                } else {
                    d.copy(
                        name = d.name ?: prev.name,
                        bonded = d.bonded || prev.bonded,
                        rssi = d.rssi ?: prev.rssi,
                    )
                }
            byAddress[d.address] = merged
        }
        // Bonded devices come first, then entries are ordered by name, or by address when unnamed,
        // using case-sensitive string order. The sort is stable, so exact ties keep their
        // first-seen order.
        return byAddress.values.sortedWith(
            compareByDescending<DiscoveredDevice> { it.bonded }
                .thenBy { it.name ?: it.address },
        )
    }

    /**
     * Re-checks Bluetooth readiness and clears the permanently-denied flag
     * once permission is no longer missing.
     */
    fun refreshBluetoothReadiness() {
        // The denied flag is only ever cleared here, never set; onPermissionResult is what sets
        // it.
        _readiness.value = btManager.readiness()
        if (_readiness.value != BluetoothReadiness.NO_PERMISSION) {
            _permissionPermanentlyDenied.value = false
        }
    }

    /**
     * Records whether a still-missing permission was permanently denied
     * after a permission result.
     */
    fun onPermissionResult(permanentlyDenied: Boolean) {
        // Refreshes first, so the denied flag reflects readiness after the result.
        // autoStartIfEnabled then runs in every case and applies its own guards.
        refreshBluetoothReadiness()
        if (_readiness.value == BluetoothReadiness.NO_PERMISSION) {
            _permissionPermanentlyDenied.value = permanentlyDenied
        }
        // Newly granted permissions may make a saved receiver reachable.
        autoStartIfEnabled()
    }

    /**
     * Starts a device search for the selected manufacturer. Bonded devices
     * are listed unless nearby discovery applies to that manufacturer.
     */
    fun startScan() {
        // Returns without touching the previous scan unless Bluetooth is READY.
        refreshBluetoothReadiness()
        if (_readiness.value != BluetoothReadiness.READY) return
        val previousScan = scanJob
        previousScan?.cancel()
        _scanError.value = null
        // When no manufacturer is selected, the previous scan has already been cancelled and the
        // error cleared, but no list or job is set up.
        val manufacturer = _selectedManufacturer.value ?: return
        val allowNearbyScan = manufacturer == ReceiverManufacturer.GEOMEASURE
        val initial = if (allowNearbyScan) emptyList() else btManager.bondedDevices()
        // Passing the list through merge removes duplicate addresses and applies the same
        // bonded-first order the live scan uses.
        _devices.value = merge(initial, emptyList())

        // The new job is stored before the old one has finished. Cancellation is cooperative, so
        // each path below first joins the previous job. That lets the old scan's finally reset
        // _scanning before anything new sets it.
        scanJob =
            viewModelScope.launch {
                if (!allowNearbyScan) {
                    // For non-GeoMeasure receivers no discovery runs; the job only waits for the
                    // old scan's cleanup and ends.
                    previousScan?.join()
                    return@launch
                }
                // GeoMeasure receivers advertise over BLE.
                com.lanmevan.app.startScan(previousScan, this@SurveyViewModel, useBle = true)
            }
    }

    /**
     * The cancelled scan's finally block in the top-level startScan resets _scanning to false.
     */
    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
    }

    /** The receiver sheet's name for [connectToReceiver]. */
    fun connect(device: DiscoveredDevice) = connectToReceiver(device)

    /**
     * Returns silently when no manufacturer is selected. The profile combines the manufacturer,
     * the device's advertised name and any profile stored for that address, and it is saved before
     * connecting so a later reconnect finds it.
     */
    fun connectToReceiver(device: DiscoveredDevice) {
        val manufacturer = _selectedManufacturer.value ?: return
        val profile = ReceiverProfile.forSelection(
            manufacturer, device.name, settings.loadReceiverProfile(device.address),
        )
        settings.saveReceiverProfile(device.address, profile)
        _lastReceiverProfile.value = profile
        stopScan()
        settings.saveLastReceiver(device.address, device.name)
        _lastReceiver.value = ReceiverTarget(device.address, device.name)
        // The previous receiver's fix cannot be shown as current for a newly
        // chosen receiver.
        invalidateCurrentPosition("a receiver was chosen")
        // Cleared here because invalidateCurrentPosition keeps the last known fix. Otherwise the
        // old receiver's position would remain.
        _lastKnownFix.value = null
        _lastKnownFixAt.value = null
        receiver.connect(device.address, device.name, profile = profile)
    }

    /** Reconnects to the saved receiver. */
    fun reconnectLastReceiver() {
        // Unlike connectToReceiver it needs no selected manufacturer, because the profile comes
        // from migrateLastReceiverProfile for the saved target.
        val target = _lastReceiver.value ?: return
        stopScan()
        invalidateCurrentPosition("reconnecting to the saved receiver")
        _lastKnownFix.value = null
        _lastKnownFixAt.value = null
        receiver.connect(target.address, target.name, profile = settings.migrateLastReceiverProfile(target))
    }

    /** User-requested recovery: attempt immediately. */
    fun reconnectReceiverNow() {
        // Unlike reconnectLastReceiver it neither stops a scan nor clears any position, and it
        // passes restart = true.
        val target = _lastReceiver.value ?: return
        receiver.connect(
            target.address,
            target.name,
            restart = true,
            profile = settings.migrateLastReceiverProfile(target),
        )
    }

    fun disconnectReceiver() {
        receiver.disconnect()
    }

    /**
     * Persists and publishes the profile; an active NTRIP session is not reconnected with it.
     */
    fun saveCorsProfile(profile: CorsProfile) {
        settings.saveCors(profile)
        _corsProfile.value = profile
    }

    /**
     * Does nothing when the profile is incomplete or a BLE correction error is pending. On success
     * it clears the user-stop flag, so automatic connects are allowed again.
     */
    fun connectCors() {
        val profile = _corsProfile.value
        if (profile.isComplete && receiver.bleCorrectionError.value == null) {
            userStoppedCors = false
            corsCoupling.onUserConnectedCors()
            ntrip.connect(profile)
        }
    }

    /** Replaces the active CORS profile and auto-connects NTRIP when allowed. */
    fun useCorsProfile(profile: CorsProfile, autoConnect: Boolean = true, accountUid: String? = null) {
        // With autoConnect on, an NTRIP link that is not Disconnected makes this return before the
        // profile or account id is replaced. With autoConnect off, the profile is always replaced
        // and nothing connects.
        if (autoConnect && ntrip.state.value !is NtripLinkState.Disconnected) return
        corsAccountId = accountUid
        _corsProfile.value = profile
        // All conditions must hold: auto-connect NTRIP enabled, no user stop, receiver Connected,
        // NTRIP Disconnected and a complete profile.
        if (autoConnect && _autoConnectNtrip.value && !userStoppedCors &&
            receiver.state.value is ConnectionState.Connected &&
            ntrip.state.value is NtripLinkState.Disconnected && profile.isComplete
        ) {
            Log.i(TAG_BRIDGE, "Auto-connecting NTRIP with the selected profile")
            ntrip.connect(profile)
        }
    }

    private var corsAccountId: String? = null
    /**
     * A stored id that differs from uid, including a null uid, clears the account's CORS. For
     * example, "a" followed by "b" clears it. With no stored id, a non-null uid is adopted only
     * when the current profile is complete.
     */
    fun onCorsAccountChanged(uid: String?) {
        if (corsAccountId != null && corsAccountId != uid) clearAccountCors()
        else if (corsAccountId == null && uid != null && _corsProfile.value.isComplete) corsAccountId = uid
    }

    /**
     * Disconnecting first also sets userStoppedCors, so no automatic connect follows. The profile
     * is then reset to an empty CorsProfile().
     */
    fun clearAccountCors() {
        corsAccountId = null
        disconnectCors()
        _corsProfile.value = CorsProfile()
    }

    /**
     * The flag is set before ntrip.disconnect, so it is already true when the NTRIP state leaves
     * its current state.
     */
    fun disconnectCors() {
        // User intent to stop; blocks automatic connects until the user
        // connects again.
        userStoppedCors = true
        // Drop corrections still queued for the receiver.
        receiver.discardBleCorrections()
        corsCoupling.onUserDisconnectedCors()
        ntrip.disconnect()
    }

    /**
     * The monitor restarts from the current wall-clock time.
     */
    fun resetStability() = monitor.reset(System.currentTimeMillis())

    /**
     * Only stores the choice; it neither connects nor disconnects now.
     */
    fun setAutoConnectReceiver(enabled: Boolean) {
        settings.autoConnectReceiver = enabled
        _autoConnectReceiver.value = enabled
    }

    /**
     * Only stores the choice; a running NTRIP session is left as it is.
     */
    fun setAutoConnectNtrip(enabled: Boolean) {
        settings.autoConnectNtrip = enabled
        _autoConnectNtrip.value = enabled
    }

    /** Connects to the saved receiver when auto-connect is on and Bluetooth is ready. */
    fun autoStartIfEnabled() {
        // Each guard returns silently. A link that is connecting or connected is left alone
        // because only Disconnected passes.
        if (!_autoConnectReceiver.value) return
        if (receiver.state.value !is ConnectionState.Disconnected) return
        // Reads readiness directly instead of through refreshBluetoothReadiness, so the readiness
        // flow is not updated here.
        if (btManager.readiness() != BluetoothReadiness.READY) return
        val target = _lastReceiver.value ?: return
        Log.i(TAG_BRIDGE, "Auto-connecting to saved receiver ${target.address}")
        receiver.connect(target.address, target.name, profile = settings.migrateLastReceiverProfile(target))
    }

    fun sendQueryConfig() = receiver.sendCommand("JSHOW")
    fun sendSetDiffSourceThisPort() = receiver.sendCommand("JDIFF,THIS PORT")
    fun sendEnableRtcm3() = receiver.sendCommand("JASC,RTCM3,1")

    // --- Manual RTK test ---

    fun startRtkTest(monitorMinutes: Int) {
        // Ignored while a test job is still active; a finished or cancelled job allows a new test.
        if (testJob?.isActive == true) return
        testJob = viewModelScope.launch { runRtkTest(monitorMinutes) }
    }

    fun stopRtkTest() {
        testJob?.cancel() // runRtkTest catches this and finalizes the summary
    }

    /**
     * Every event gets the current time and is appended to the test state. runRtkTest replaces the
     * whole state at its start, which empties the list.
     */
    private fun testLog(message: String) {
        Log.i(TAG_TEST, message)
        _rtkTest.update { it.copy(events = it.events + TestEvent(System.currentTimeMillis(), message)) }
    }

    /**
     * Records when the phase started and how long it is expected to last, 0 meaning open-ended.
     */
    private fun setPhase(
        phase: RtkTestPhase,
        durationMs: Long = 0,
    ) = _rtkTest.update { it.copy(phase = phase, phaseStartedAt = System.currentTimeMillis(), phaseDurationMs = durationMs) }

    /**
     * Clears the phase timing but keeps the events, so the timeline stays visible next to the
     * summary.
     */
    private fun finishTest(
        phase: RtkTestPhase,
        summary: List<String>,
    ) {
        summary.forEach { Log.i(TAG_TEST, "SUMMARY: $it") }
        _rtkTest.update { it.copy(phase = phase, phaseStartedAt = null, phaseDurationMs = 0, summary = summary) }
    }

    // Only a fresh solution counts as evidence.
    private fun freshFix(maxAgeMs: Long = 3_000): GgaFix? {
        // Returns null when no GGA time is set or it is too old. For example, now - at = 3_200
        // exceeds the default 3_000, so the fix is rejected.
        val at = _lastFixAt.value ?: return null
        return if (System.currentTimeMillis() - at <= maxAgeMs) _latestFix.value else null
    }

    /**
     * Early failures call finishTest(ABORTED) and return. Cancellation at any delay lands in the
     * catch below.
     */
    private suspend fun runRtkTest(monitorMinutes: Int) {
        // Replaces the whole test state, discarding the previous run's events and summary.
        _rtkTest.value = RtkTestState(phase = RtkTestPhase.IDLE, startedAt = System.currentTimeMillis())
        try {
            val target = receiver.target.value
            if (receiver.state.value !is ConnectionState.Connected) {
                finishTest(RtkTestPhase.ABORTED, listOf("Receiver is not connected. Connect the receiver first (close LandStar - only one controller can hold the Bluetooth link)."))
                return
            }
            val profile = _corsProfile.value
            if (!profile.isComplete) {
                finishTest(RtkTestPhase.ABORTED, listOf("CORS profile is incomplete (host, port and mountpoint are required)."))
                return
            }

            // Phase A - clean baseline: corrections must NOT be flowing.
            if (ntrip.state.value !is NtripLinkState.Disconnected) {
                testLog("NTRIP was active; disconnecting so the baseline is measured WITHOUT corrections")
                ntrip.disconnect()
                // Waits up to 20 polls of 250 ms, which is 5 s. The test goes on even if NTRIP has
                // not reached Disconnected by then.
                var waited = 0
                while (ntrip.state.value !is NtripLinkState.Disconnected && waited < 20) { delay(250); waited++ }
            }
            testLog("A: connected to ${target?.name ?: "receiver"} (${target?.address}); NTRIP is off, no corrections being sent")

            // Phase B - baseline fix quality (receiver-reported, GGA field 6).
            setPhase(RtkTestPhase.BASELINE, 15_000)
            val baseline = LinkedHashMap<FixQuality, Int>()
            var baselineFixes = 0
            var minSats = Int.MAX_VALUE
            var maxSats = 0
            var lastBaselineFixAt: Long? = null
            // Polls every 200 ms for 15 s. Each GGA counts once because its _lastFixAt value is
            // compared with the last one counted, and GGAs arriving faster than the poll are
            // missed.
            val baselineEnd = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < baselineEnd) {
                val fixAt = _lastFixAt.value
                val fix = _latestFix.value
                if (fixAt != null && fixAt != lastBaselineFixAt && fix != null) {
                    baselineFixes++
                    baseline.merge(fix.fixQuality, 1, Int::plus)
                    if (fix.satellitesUsed < minSats) minSats = fix.satellitesUsed
                    if (fix.satellitesUsed > maxSats) maxSats = fix.satellitesUsed
                    lastBaselineFixAt = fixAt
                }
                delay(200)
            }
            // This guard also ensures minSats never reaches the log still at Int.MAX_VALUE.
            if (baselineFixes == 0) {
                finishTest(RtkTestPhase.ABORTED, listOf("No GGA position received from the receiver during the 15 s baseline - nothing to compare against."))
                return
            }
            testLog("B: baseline ${15_000 / 1000}s, $baselineFixes GGA fixes; receiver-reported fix quality: ${baseline.entries.joinToString { "${it.key} x${it.value}" }}; satellites $minSats..$maxSats")

            // Phase C - start NTRIP and wait for login.
            setPhase(RtkTestPhase.STARTING_NTRIP, 30_000)
            ntrip.connect(profile)
            var loginWaited = 0L
            // Up to 120 polls of 250 ms. Unauthorized or Error aborts at once, and any other state
            // keeps waiting.
            while (loginWaited < 30_000) {
                val s = ntrip.state.value
                if (s is NtripLinkState.LoggedIn) break
                if (s is NtripLinkState.Unauthorized || s is NtripLinkState.Error) {
                    finishTest(RtkTestPhase.ABORTED, listOf("NTRIP failed before any corrections flowed: ${describe(s)}"))
                    return
                }
                delay(250)
                loginWaited += 250
            }
            // Checked again because the loop also ends on timeout, not only after a break on
            // LoggedIn.
            if (ntrip.state.value !is NtripLinkState.LoggedIn) {
                finishTest(RtkTestPhase.ABORTED, listOf("NTRIP did not log in within 30 s (state: ${describe(ntrip.state.value)})."))
                return
            }
            testLog("C: NTRIP logged in - caster said: ${ntrip.debugInfo.value.lastStatusLine}")

            // Phase D - wait for real RTCM bytes.
            var rtcmWaited = 0L
            // A missing first RTCM after 30 s does not abort the test; monitoring still runs.
            while (ntrip.debugInfo.value.firstRtcmAt == null && rtcmWaited < 30_000) {
                delay(250)
                rtcmWaited += 250
            }
            val rtcmStart = ntrip.debugInfo.value.firstRtcmAt
            if (rtcmStart == null) {
                testLog("D: WARNING no RTCM bytes within 30 s of login (VRS mountpoints may need a valid GGA from the receiver first)")
            } else {
                testLog("D: first RTCM bytes arrived; forwarding to receiver over Bluetooth")
            }
            // Without RTCM, the t+ times below count from the start of monitoring instead.
            val rtcmStartAt = rtcmStart ?: System.currentTimeMillis()

            // Phase E - observe the RECEIVER's own quality reporting.
            val monitorMs = monitorMinutes * 60_000L
            setPhase(RtkTestPhase.MONITORING, monitorMs)
            val firstSeen = LinkedHashMap<FixQuality, Long>()
            val counts = LinkedHashMap<FixQuality, Int>()
            val monitorEnd = System.currentTimeMillis() + monitorMs
            var lastReportAt = 0L
            var lastQuality: FixQuality? = null
            var lastChcTransport: String? = null
            var fixCount = 0
            // Samples every 500 ms. freshFix accepts a fix up to 3 s old, so one GGA can be
            // counted in several samples and counts are sample counts, not GGA counts.
            while (System.currentTimeMillis() < monitorEnd) {
                val now = System.currentTimeMillis()
                val fix = freshFix()
                if (fix != null) {
                    fixCount++
                    counts.merge(fix.fixQuality, 1, Int::plus)
                    // lastQuality changes only on a fresh fix, so a gap in GGA does not log a
                    // change. firstSeen keeps the first time each quality appeared even if it
                    // later returns.
                    if (fix.fixQuality != lastQuality) {
                        val sinceStart = (now - rtcmStartAt) / 1000
                        testLog("E: receiver-reported fix quality ${lastQuality ?: "-"} -> ${fix.fixQuality} (GGA field 6 = ${fix.fixQuality.code}) at t+${sinceStart}s after first RTCM; sats=${fix.satellitesUsed}, ageOfDiff=${fix.ageOfDiffCorrSeconds ?: "n/a"}, refStation=${fix.diffReferenceStationId ?: "n/a"}")
                        lastQuality = fix.fixQuality
                        firstSeen.putIfAbsent(fix.fixQuality, sinceStart)
                    }
                }
                // Report CHCNAV transport activity whenever it changes.
                val chc = chcStats.value
                // The string includes the packet count, so it changes and is logged at most once
                // per poll while packets keep arriving.
                val chcTransport = if (chc.packetsIn > 0) "packets=${chc.packetsIn} blocks=${chc.blockIdCounts.keys}" else null
                if (chcTransport != null && chcTransport != lastChcTransport) {
                    testLog("E: receiver \"$$\" transport activity -> $chcTransport")
                    lastChcTransport = chcTransport
                }
                // lastReportAt starts at 0, so the first loop pass reports at once, then every 30
                // s.
                if (now - lastReportAt >= 30_000) { // every 30 s
                    val info = ntrip.debugInfo.value
                    val sinceStart = (now - rtcmStartAt) / 1000
                    testLog("E: t+${sinceStart}s fix=${fix?.fixQuality ?: "NO DATA"} sats=${fix?.satellitesUsed ?: "-"} RTCM rx=${info.totalRtcmBytesReceived}B tx=${bluetoothDebugInfo.value.totalBytesSent}B validFrames=${info.validRtcmFrames} crcFail=${info.invalidRtcmFrames} | BT drops=${linkStats.value.unexpectedDrops} NTRIP drops=${ntripStats.value.unexpectedDrops}")
                    lastReportAt = now
                }
                delay(500)
            }

            // Phase F - summary + conclusion.
            val summary = mutableListOf<String>()
            summary += "Baseline (no corrections): ${baseline.entries.joinToString { "${it.key} x${it.value}" }}"
            // Two samples per second turn a count into seconds by halving, with integer division.
            // For example, 120 samples show as "60s" and 3 samples as "1s".
            summary += "With RTCM forwarded for $monitorMinutes min (receiver-reported, GGA field 6): ${counts.entries.joinToString { "${it.key} ${it.value / 2}s" }.ifEmpty { "no fresh GGA" }}"
            if (firstSeen.isNotEmpty()) summary += "First time each quality appeared after RTCM start: ${firstSeen.entries.joinToString { "${it.key} at t+${it.value}s" }}"
            // DGPS counts as evidence along with RTK float and fixed.
            val gotRtk = counts.keys.any { it == FixQuality.DGPS_FIX || it == FixQuality.RTK_FLOAT || it == FixQuality.RTK_FIXED }
            summary +=
                if (gotRtk) {
                    "The receiver itself reported a differential/RTK solution during the test (see timeline). That is receiver evidence that corrections took effect."
                } else {
                    "The receiver never reported a differential/RTK solution. RTCM was delivered and forwarded, but there is NO receiver evidence that it was used. This is not an RTK result."
                }
            summary += "Stability during test: Bluetooth drops ${linkStats.value.unexpectedDrops}, NTRIP drops ${ntripStats.value.unexpectedDrops}, RTCM frames valid ${ntrip.debugInfo.value.validRtcmFrames} / CRC-failed ${ntrip.debugInfo.value.invalidRtcmFrames}."
            finishTest(RtkTestPhase.FINISHED, summary)
        } catch (e: CancellationException) {
            // The ABORTED summary is recorded before rethrowing, so the coroutine still completes
            // as cancelled.
            finishTest(RtkTestPhase.ABORTED, listOf("Stopped by user."))
            throw e
        }
    }

    /**
     * Trims, then takes the text between "$" and the first comma. For example, "$GPGGA,..." gives
     * "GPGGA", "$,x" gives "EMPTY_SENTENCE", and "JSHOW" gives "NON_NMEA_TEXT".
     */
    private fun messageTag(line: String): String {
        val text = line.trim()
        if (!text.startsWith("$")) return "NON_NMEA_TEXT"
        val header = text.substringBefore(',').removePrefix("$")
        return header.ifBlank { "EMPTY_SENTENCE" }
    }

    /**
     * Every line is counted and parsed whatever the link state, but precision evidence and the
     * GGA, GSA and GST branches act only while the receiver is Connected.
     */
    internal fun onReceiverLine(line: String) {
        // Count every line by its sentence type.
        val tag = messageTag(line)
        messageCounts[tag] = (messageCounts[tag] ?: 0) + 1
        val now = System.currentTimeMillis()
        // Publishes only when a line arrives more than 1_000 ms after the last publish. Counts
        // from a quiet final second wait for the next line.
        if (now - countsPublishedAt > 1_000) {
            countsPublishedAt = now
            _messageTypeCounts.value = HashMap(messageCounts)
        }
        val parsed = NmeaParser.parseLine(line)
        if (receiver.state.value is ConnectionState.Connected) {
            precisionEvidence.observe(line, parsed, now)
        }
        when (parsed) {
            is NmeaSentence.Gga -> {
                if (receiver.state.value !is ConnectionState.Connected) return
                val fix = parsed.fix
                // The observation is valid only with both coordinates and a quality other than
                // INVALID; only RTK_FIXED counts as fixed.
                connectionDiagnostics.observation(
                    valid = fix.latitude != null && fix.longitude != null &&
                        fix.fixQuality != FixQuality.INVALID,
                    fixed = fix.fixQuality == FixQuality.RTK_FIXED,
                )
                val now = System.currentTimeMillis()
                // Keep the last usable position separately; an invalid fix
                // never replaces it.
                if (fix.latitude != null && fix.longitude != null &&
                    fix.fixQuality != FixQuality.INVALID
                ) {
                    _lastKnownFix.value = fix
                    _lastKnownFixAt.value = now
                }
                // Compared before _latestFix is replaced, so the event is logged only on a quality
                // change. The first GGA after an invalidation always logs, because the stored fix
                // is then null.
                if (_latestFix.value?.fixQuality != fix.fixQuality) {
                    connectionDiagnostics.event("GNSS solution: ${fix.fixQuality}")
                }
                _latestFix.value = fix
                _satelliteCount.value = fix.satellitesUsed
                _lastFixAt.value = now
                // applyGgaRate confirms a rate from receiver.streamRates' recent GGA arrivals, and
                // this reports each accepted GGA's time there.
                receiver.streamRates.onGga(now) // cadence metric
                monitor.onGga(now, fix.latitude, fix.longitude)
                // Forward receiver GGA to the caster only when it describes a
                // usable position.
                if (fix.latitude != null && fix.longitude != null && fix.fixQuality != FixQuality.INVALID) {
                    // The raw sentence is passed on only for usable positions, so an INVALID or
                    // coordinate-less GGA never replaces the one given to the caster.
                    ntrip.updateLastGga(fix.raw)
                }
                Log.i(
                    TAG_BRIDGE,
                    "receiver -> Bluetooth -> GEO3NEX: GGA (fix=${fix.fixQuality}, " +
                        "sats=${fix.satellitesUsed}, ageOfDiffCorr=${fix.ageOfDiffCorrSeconds})",
                )
            }
            is NmeaSentence.Gsa -> {
                if (receiver.state.value !is ConnectionState.Connected) return
                // A null result from combinedDop.observe clears the published DOP instead of
                // keeping an older sample.
                _latestDop.value =
                    combinedDop.observe(parsed.info, now)?.let { DopSample(it.info.pdop, it.info.hdop, it.info.vdop, it.at) }
            }
            is NmeaSentence.Gst -> {
                if (receiver.state.value !is ConnectionState.Connected) return
                // Stamped with the arrival time, which the tick loop later compares against
                // PrecisionRules.fresh.
                _latestGst.value = GstSample(parsed.info, now)
            }
            is NmeaSentence.Unsupported,
            -> Log.d(TAG_BRIDGE, "Unrecognized $-prefixed sentence: ${parsed.raw.take(120)}")
            // Both debug logs cut the text to its first 120 characters.
            null -> Log.d(TAG_BRIDGE, "Non-NMEA / unparseable line: ${line.take(120)}")
            else -> Unit
        }
    }
}
