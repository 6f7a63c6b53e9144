package com.lanmevan.app.debug

import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.ntrip.NtripLinkState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Tracks link drops, data gaps and position jumps for the 10-minute
 * stability test, from the gaps and jumps the monitor itself observes
 * between successive events.
 */
class StabilityMonitor {
    /**
     * Every public entry point reads and writes the fields below only while holding this lock.
     */
    private val lock = Any()
    private val _stats = MutableStateFlow(StabilityStats())

    private var btUp = false
    private var ntripUp = false
    private var monitoringSince: Long? = null
    private var stableSince: Long? = null
    private var lastRtcmAt: Long? = null
    private var lastGgaAt: Long? = null
    // Gap episodes must not count twice if a silent gap spans several tick()
    // calls -- one episode, one count. A gap means "past threshold"; the
    // true max duration is sampled when it closes.
    private var inRtcmGap = false
    private var inGgaGap = false
    private var lastLat: Double? = null
    private var lastLon: Double? = null
    private var btDrops = 0
    private var ntripDrops = 0
    private var rtcmGaps = 0
    private var maxRtcmGap = 0L
    private var ggaGaps = 0
    private var maxGgaGap = 0L
    private var jumps = 0
    private var maxStep = 0.0
    private var lastDisruption: String? = null
    private var lastDisruptionAt: Long? = null

    /**
     * Only reset, the link callbacks and tick publish, so changes made by onRtcm and onGga show up
     * at the next of those calls.
     */
    val stats: StateFlow<StabilityStats> = _stats

    fun reset(now: Long) {
        synchronized(lock) {
            monitoringSince = null; stableSince = null
            lastRtcmAt = null; lastGgaAt = null
            inRtcmGap = false; inGgaGap = false
            btDrops = 0; ntripDrops = 0; rtcmGaps = 0; maxRtcmGap = 0
            ggaGaps = 0; maxGgaGap = 0; jumps = 0; maxStep = 0.0
            lastDisruption = null; lastDisruptionAt = null
            updateClock(now)
            publish(now)
        }
    }

    fun onBluetooth(state: ConnectionState, now: Long) {
        synchronized(lock) {
            val nowUp = state is ConnectionState.Connected
            // Only Connected to Reconnecting or Error counts as a drop; other non-connected states
            // clear btUp without counting.
            if (btUp && !nowUp &&
                (state is ConnectionState.Reconnecting || state is ConnectionState.Error)
            ) {
                btDrops++
                disruption("Bluetooth link dropped", now)
            }
            // With no previous GGA time, the first fix after reconnecting measures no gap across
            // the outage.
            if (btUp && !nowUp) { lastGgaAt = null; inGgaGap = false } // silence while down isn't a gap
            btUp = nowUp
            updateClock(now)
            publish(now)
        }
    }

    fun onNtrip(state: NtripLinkState, now: Long) {
        synchronized(lock) {
            val nowUp = state is NtripLinkState.LoggedIn
            if (ntripUp && !nowUp &&
                (state is NtripLinkState.Reconnecting || state is NtripLinkState.Error ||
                    state is NtripLinkState.Unauthorized)
            ) {
                ntripDrops++
                disruption("NTRIP session dropped", now)
            }
            if (ntripUp && !nowUp) { lastRtcmAt = null; inRtcmGap = false } // silence while down isn't a gap
            ntripUp = nowUp
            updateClock(now)
            publish(now)
        }
    }

    /** An RTCM frame was received from the caster. */
    fun onRtcm(now: Long) {
        synchronized(lock) {
            // Null at start and after an NTRIP drop, so the first frame then measures no gap.
            lastRtcmAt?.let { prev ->
                if (ntripUp) {
                    val gap = now - prev
                    if (gap > RTCM_GAP_MS) {
                        // If tick already opened this episode, only the maximum is updated.
                        // Example: frames at 0 and 7000 ms with a tick at 6000 give one gap and a
                        // max of 7000 ms.
                        if (!inRtcmGap) { rtcmGaps++; disruption("RTCM gap ${gap / 1000}s", now) }
                        maxRtcmGap = maxOf(maxRtcmGap, gap)
                    }
                }
            }
            inRtcmGap = false // a frame ended any gap; its total length is now known
            lastRtcmAt = now
            updateClock(now)
        }
    }

    /** A parsed live GGA fix (null coords ⇒ no-fix epoch). */
    fun onGga(now: Long, lat: Double?, lon: Double?) {
        synchronized(lock) {
            val prevGga = lastGgaAt
            prevGga?.let { prev ->
                if (btUp) {
                    val gap = now - prev
                    if (gap > GGA_GAP_MS) {
                        if (!inGgaGap) { ggaGaps++; disruption("GNSS position gap ${gap / 1000}s", now) }
                        maxGgaGap = maxOf(maxGgaGap, gap)
                    }
                }
            }
            inGgaGap = false
            lastGgaAt = now
            // Horizontal step between consecutive valid fixes of one
            // continuous run -- a jump after resuming from a gap isn't a
            // position step.
            if (lat != null && lon != null) {
                lastLat?.let { pLat ->
                    lastLon?.let { pLon ->
                        val sustained = prevGga?.let { now - it < GGA_GAP_MS } ?: false
                        if (sustained) {
                            val dN = (lat - pLat) * M_PER_DEG_LAT
                            // Flat-earth approximation with longitude scaled by cos(lat). At 60°,
                            // 0.00001° of longitude is about 0.56 m, while 0.00005° of latitude is
                            // about 5.57 m, which counts as a jump.
                            val dE = (lon - pLon) * M_PER_DEG_LAT * cos(Math.toRadians(lat))
                            val step = hypot(dE, dN)
                            maxStep = maxOf(maxStep, step)
                            if (step > JUMP_M) jumps++
                        }
                    }
                }
                lastLat = lat; lastLon = lon
            }
            // A no-fix GGA is live evidence too, so it also refreshed lastGgaAt above.
            updateClock(now)
        }
    }

    /** Called periodically so absolute silence (no event at all) registers as a gap. */
    fun tick(now: Long) {
        synchronized(lock) {
            lastRtcmAt?.let { t ->
                if (ntripUp && now - t > RTCM_GAP_MS && !inRtcmGap) {
                    inRtcmGap = true; rtcmGaps++
                    disruption("RTCM gap >${RTCM_GAP_MS / 1000}s (in progress)", now)
                }
            }
            lastGgaAt?.let { t ->
                if (btUp && now - t > GGA_GAP_MS && !inGgaGap) {
                    inGgaGap = true; ggaGaps++
                    disruption("GNSS position gap >${GGA_GAP_MS / 1000}s (in progress)", now)
                }
            }
            updateClock(now)
            publish(now)
        }
    }

    private fun disruption(what: String, now: Long) {
        lastDisruption = what; lastDisruptionAt = now
        // The caller's updateClock may restart the clock at this same moment if both links are up
        // and no gap is open.
        stableSince = null  // any disruption restarts the uninterrupted clock
    }

    private fun updateClock(now: Long) {
        val uninterrupted = btUp && ntripUp && !inRtcmGap && !inGgaGap
        if (uninterrupted) {
            // Set once per reset, so monitoredMs keeps counting through later outages.
            if (monitoringSince == null) monitoringSince = now
            if (stableSince == null) stableSince = now
        } else {
            stableSince = null
        }
    }

    private fun publish(now: Long) {
        _stats.value = StabilityStats(
            monitoring = btUp && ntripUp,
            monitoredMs = monitoringSince?.let { now - it } ?: 0L,
            stableForMs = stableSince?.let { now - it } ?: 0L,
            btDrops = btDrops, ntripDrops = ntripDrops,
            rtcmGaps = rtcmGaps, maxRtcmGapMs = maxRtcmGap,
            ggaGaps = ggaGaps, maxGgaGapMs = maxGgaGap,
            positionJumps = jumps, maxPositionStepM = maxStep,
            lastDisruption = lastDisruption, lastDisruptionAt = lastDisruptionAt,
        )
    }

    companion object {
        /**
         * 600,000 ms, i.e. 10 minutes.
         */
        const val TARGET_MS = 10 * 60_000L
        private const val RTCM_GAP_MS = 5_000L
        private const val GGA_GAP_MS = 3_000L
        private const val JUMP_M = 5.0
        private const val M_PER_DEG_LAT = 111_320.0
    }
}
