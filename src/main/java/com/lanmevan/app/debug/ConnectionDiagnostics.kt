/*
 * Keeps one immutable Snapshot of connection timings in a StateFlow and replaces it on every call,
 * so collectors see each change. connected() starts a fresh snapshot. received,
 * correctionReceived, observation and written then fill in timestamps and one-time latencies, and
 * ended stamps the end. Every mutator except report is synchronized, so its read-copy-write step
 * cannot interleave with another. Latencies measured from startedAt or firstCorrectionAt stay null
 * until that start point exists.
 */
package com.lanmevan.app.debug

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Metadata-only lifecycle diagnostics. It never records coordinates or credentials.
 */
class ConnectionDiagnostics(private val clock: () -> Long = System::currentTimeMillis) {
    private val mutable = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = mutable

    data class Snapshot(
        val startedAt: Long? = null,
        val endedAt: Long? = null,
        val lastByteAt: Long? = null,
        val lastGnssAt: Long? = null,
        val firstObservationMs: Long? = null,
        val firstFixMs: Long? = null,
        val firstCorrectionAt: Long? = null,
        val correctionToFixMs: Long? = null,
        val lastCorrectionAt: Long? = null,
        val corsToCorrectionMs: Long? = null,
        val lastWrittenAt: Long? = null,
        val forwardingDelayMs: Long? = null,
        val history: List<String> = emptyList()
    )

    @Synchronized
    fun connected() {
        /**
         * Clears every timing but carries the history over, so the event log spans reconnects.
         */
        mutable.value = Snapshot(startedAt = clock(), history = mutable.value.history)
        event("Bluetooth connected")
    }

    @Synchronized
    fun received(gnss: Boolean) {
        mutable.value = mutable.value.copy(
            lastByteAt = clock(),
            lastGnssAt = if (gnss) clock() else mutable.value.lastGnssAt
        )
    }

    @Synchronized
    fun correctionReceived(
        loggedInAt: Long? = null,
        receivedAt: Long = clock(),
        valid: Boolean = true
    ) {
        val current = mutable.value
        // firstCorrectionAt and corsToCorrectionMs are set at most once, while lastCorrectionAt
        // moves on every call, valid or not; for example, loggedInAt 1000 and receivedAt 1800 give
        // 800.
        mutable.value = current.copy(
            firstCorrectionAt = current.firstCorrectionAt ?: if (valid) receivedAt else null,
            lastCorrectionAt = receivedAt,
            // Only a valid correction starts the CORS-to-correction timer.
            corsToCorrectionMs = current.corsToCorrectionMs ?: if (valid) loggedInAt?.let { receivedAt - it } else null
        )
    }

    @Synchronized
    fun observation(valid: Boolean, fixed: Boolean) {
        val current = mutable.value
        val now = clock()
        // Each latency is kept once set; for example, startedAt 5000, firstCorrectionAt 6000 and a
        // first valid fixed observation at 7200 give firstFixMs 2200 and correctionToFixMs 1200.
        mutable.value = current.copy(
            firstObservationMs = current.firstObservationMs
                ?: if (valid) current.startedAt?.let { now - it } else null,
            firstFixMs = current.firstFixMs
                ?: if (valid && fixed) current.startedAt?.let { now - it } else null,
            correctionToFixMs = current.correctionToFixMs
                ?: if (valid && fixed) current.firstCorrectionAt?.let { now - it } else null
        )
    }

    @Synchronized
    fun written(receivedAt: Long) {
        // forwardingDelayMs is the time from the caller's receipt timestamp to now.
        mutable.value = mutable.value.copy(
            lastWrittenAt = clock(),
            forwardingDelayMs = clock() - receivedAt
        )
    }

    @Synchronized
    fun ended(reason: String) { mutable.value = mutable.value.copy(endedAt = clock()); event(reason) }

    @Synchronized
    fun event(category: String) = mutable.update {
        // Only the 64 newest entries survive, each prefixed with the clock time.
        it.copy(history = (it.history + "${clock()}: $category").takeLast(64))
    }

    /**
     * The snapshot is printed through the data class toString.
     */
    fun report(): String = "GEO3NEX connection metadata (no coordinates or credentials)\n${mutable.value}"
}
