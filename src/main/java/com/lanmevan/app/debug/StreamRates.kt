/*
 * Turns serial-reception events into one published RateStats snapshot. onRx, onGga, onChcPacket
 * and the counter setters update shared counters and the StateFlow under a single lock. tick,
 * called periodically by the owner, turns window totals into per-second rates and copies the gap
 * statistics out. Window counters are zeroed whenever a window of at least five seconds closes,
 * but gap statistics and recent arrivals persist until reset.
 */
package com.lanmevan.app.debug

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Thread-safe rate meter + stream-stability tracker. Counts raw serial
 * bytes, parsed sentences, CHC packets and GGA sentences, and tracks
 * when GGA last arrived and the gaps between consecutive GGAs, not just
 * an average rate. Recomputes rates every ~5 s.
 */
class StreamRates {
    /**
     * Every writer builds the new value with copy() on the current one, so fields set by other
     * methods survive each update.
     */
    private val _stats = MutableStateFlow(RateStats())
    val stats: StateFlow<RateStats> = _stats

    /**
     * Guards all mutable fields and every read-modify-write of _stats, so concurrent copy() calls
     * cannot overwrite each other's fields.
     */
    private val lock = Any()
    /**
     * Zero means no window has started yet; the first onRx or a closing tick sets it.
     */
    private var windowStart = 0L
    private var bytesInWindow = 0L
    private var sentencesInWindow = 0
    private var ggaInWindow = 0
    private var chcInWindow = 0

    // Stream stability tracked independently from the windowed rates so
    // a *gap* in the stream is never lost when a window happens to
    // contain a hit.
    private var lastGgaAt: Long? = null
    private var ggaCount = 0
    private var minGap: Long? = null
    private var maxGap: Long? = null
    private var gapSum = 0L
    private var gapCount = 0
    private var gapsOver3s = 0
    private val recentGaps = ArrayDeque<Long>() // last 20 inter-GGA intervals (ms)
    private val recentArrivals = ArrayDeque<Long>()

    fun onRx(now: Long, bytes: Int, sentences: Int) {
        synchronized(lock) {
            // The first window starts at the first received bytes, so idle time before reception
            // is not averaged into the rates.
            if (windowStart == 0L) windowStart = now
            bytesInWindow += bytes
            sentencesInWindow += sentences
            _stats.value = _stats.value.copy(lastRxAt = now)
        }
    }

    fun onChcPacket(): Int = synchronized(lock) { chcInWindow++ }

    /**
     * The first GGA after a reset only records its time; gaps are measured from the second GGA
     * onward.
     */
    fun onGga(now: Long) {
        synchronized(lock) {
            ggaCount++
            ggaInWindow++
            lastGgaAt?.let { last ->
                val gap = now - last
                // Null means no gap yet, so the first gap becomes both the minimum and the
                // maximum.
                minGap = minOf(minGap ?: gap, gap)
                maxGap = maxOf(maxGap ?: gap, gap)
                gapSum += gap
                gapCount++
                if (gap > 3_000L) gapsOver3s++
                recentGaps.addLast(gap)
                // Only the last 20 gaps are kept for display, while min, max and mean cover every
                // gap since reset.
                while (recentGaps.size > 20) recentGaps.removeFirst()
            }
            lastGgaAt = now
            recentArrivals.addLast(now)
            while (recentArrivals.size > 8) recentArrivals.removeFirst()
            // The rate comes from up to 8 recent arrivals, so 8 GGAs spanning 7000 ms give 7 *
            // 1000 / 7000 = 1.0 Hz. A zero span reports 0 Hz instead of dividing by zero.
            val hz = if (recentArrivals.size >= 2) {
                val span = recentArrivals.last() - recentArrivals.first()
                if (span > 0) (recentArrivals.size - 1) * 1000.0 / span else 0.0
            } else 0.0
            _stats.value = _stats.value.copy(
                lastGgaAt = now,
                ggaCount = ggaCount,
                ggaHz = hz,
                recentGgaArrivals = recentArrivals.toList()
            )
        }
    }

    /** Count one dropped sentence. */
    fun onDroppedSentence() {
        synchronized(lock) {
            _stats.value = _stats.value.copy(droppedSentences = _stats.value.droppedSentences + 1)
        }
    }

    /**
     * Values replace the stored ones rather than adding to them, so callers pass running totals.
     */
    fun setParserCounters(checksumFailures: Int, nonNmeaBytes: Long) {
        synchronized(lock) {
            _stats.value = _stats.value.copy(
                nmeaChecksumFailures = checksumFailures,
                nonNmeaBytes = nonNmeaBytes
            )
        }
    }

    /** Refreshes rates and flags a stalled stream even when no new
     *  byte arrives. */
    fun tick(now: Long) {
        synchronized(lock) {
            val last = lastGgaAt
            // Only ggaHz is zeroed. The arrival buffer keeps its old timestamps, so the first rate
            // computed after an outage spans the gap and comes out low.
            if (last != null && now - last > 10_000L && _stats.value.ggaHz != 0.0) {
                // No GGA for >10s — the stream has dropped out.
                _stats.value = _stats.value.copy(ggaHz = 0.0)
            }
            val elapsed = (now - windowStart).coerceAtLeast(1L)
            if (elapsed >= WINDOW_MS) {
                // Rates divide by the real elapsed time, not WINDOW_MS, because tick may run late:
                // 12,000 bytes over 6,000 ms give 2,000 bytes per second.
                val secs = elapsed / 1000.0
                _stats.value = _stats.value.copy(
                    rxBytesPerSec = bytesInWindow / secs,
                    sentencesPerSec = sentencesInWindow / secs,
                    chcPacketsPerSec = chcInWindow / secs,
                    ggaMinGapMs = minGap,
                    ggaMaxGapMs = maxGap,
                    ggaMeanGapMs = if (gapCount > 0) gapSum / gapCount else null,
                    ggaGapsOver3s = gapsOver3s,
                    recentGgaGapsMs = recentGaps.toList()
                )
                // Starting the next window at this tick keeps consecutive windows contiguous.
                windowStart = now
                bytesInWindow = 0L
                sentencesInWindow = 0
                ggaInWindow = 0
                chcInWindow = 0
            } else {
                // Mid-window flush: still surface running stability stats.
                _stats.value = _stats.value.copy(
                    ggaMinGapMs = minGap,
                    ggaMaxGapMs = maxGap,
                    ggaMeanGapMs = if (gapCount > 0) gapSum / gapCount else null,
                    ggaGapsOver3s = gapsOver3s,
                    recentGgaGapsMs = recentGaps.toList()
                )
            }
        }
    }

    /**
     * Restores the state before the first sample; windowStart 0 lets the next onRx open a fresh
     * window.
     */
    fun reset() {
        synchronized(lock) {
            _stats.value = RateStats()
            windowStart = 0L
            bytesInWindow = 0L
            sentencesInWindow = 0
            ggaInWindow = 0
            chcInWindow = 0
            lastGgaAt = null
            ggaCount = 0
            minGap = null
            maxGap = null
            gapSum = 0L
            gapCount = 0
            gapsOver3s = 0
            recentGaps.clear()
            recentArrivals.clear()
        }
    }

    companion object {
        private const val WINDOW_MS = 5_000L
        private const val ARRIVALS_KEPT = 8
    }

}
