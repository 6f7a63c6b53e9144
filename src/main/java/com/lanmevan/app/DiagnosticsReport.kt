/*
 * Assembles a plain-text diagnostics report from snapshots passed in by the caller: Bluetooth link
 * counters, receiver frame statistics, the latest GGA fix, NTRIP session and RTCM counters, and
 * stability figures. One call to build appends labelled lines section by section in a fixed order.
 * The object holds no state and reads only its arguments. The header time and the RTCM byte age
 * both come from the same now value, so a fixed now gives repeatable output.
 */
package com.lanmevan.app

import com.lanmevan.app.bluetooth.ChcStats
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.CorrectionFraming
import com.lanmevan.app.bluetooth.LinkStats
import com.lanmevan.app.bluetooth.SPP_UUID
import com.lanmevan.app.bluetooth.ReceiverTarget
import com.lanmevan.app.debug.BluetoothDebugInfo
import com.lanmevan.app.debug.NtripDebugInfo
import com.lanmevan.app.debug.mountpointContentNotes
import com.lanmevan.app.debug.rtcmTypeName
import com.lanmevan.app.debug.StabilityStats
import com.lanmevan.app.nmea.GgaFix
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ntrip.NtripLinkStats

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a plain-text diagnostics report. Every value included
 * here is something the application actually observed - nothing is inferred.
 */
object DiagnosticsReport {

    /**
     * Nullable inputs (target, framing, fix, lastFixAt) print placeholder text rather than
     * failing. now is in epoch milliseconds and defaults to the wall clock.
     */
    fun build(
        btState: ConnectionState,
        target: ReceiverTarget?,
        bt: BluetoothDebugInfo,
        link: LinkStats,
        chc: ChcStats,
        framing: CorrectionFraming?,
        fix: GgaFix?,
        lastFixAt: Long?,
        satellites: Int,
        messageTypeCounts: Map<String, Int>,
        ntripState: NtripLinkState,
        ntrip: NtripDebugInfo,
        ntripStats: NtripLinkStats,
        profile: CorsProfile,
        stability: StabilityStats,
        now: Long = System.currentTimeMillis()
    ): String = buildString {

        // Locale.US fixes the digits and pattern symbols. The time zone is SimpleDateFormat's
        // default, the device zone.
        appendLine("GEO3NEX diagnostics  " + SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        ).format(Date(now)))

        appendLine("=".repeat(60))

        appendLine()

        appendLine("[BLUETOOTH]")
        appendLine("state            : ${describe(btState)}")
        appendLine("device           : ${target?.name ?: "-"}  (${target?.address ?: "-"})")
        // This line is fixed text plus the SPP_UUID constant, not a value queried from the open
        // socket.
        appendLine("socket           : RFCOMM / SPP $SPP_UUID")
        appendLine("connected since  : ${formatTimestamp(link.connectedSince)}")
        appendLine("rx bytes         : ${bt.totalBytesReceived}")
        appendLine("tx bytes         : ${bt.totalBytesSent}")
        appendLine("last rx / tx     : ${formatTimestamp(bt.lastReceivedAt)} / ${formatTimestamp(bt.lastSentAt)}")
        appendLine("connects         : ${link.connectCount}")
        appendLine("unexpected drops : ${link.unexpectedDrops}")
        appendLine("reconnect tries  : ${link.reconnectAttempts}")
        appendLine("last drop        : ${link.lastDropReason ?: "-"} at ${formatTimestamp(link.lastDropAt)}")
        appendLine("dropped tx bytes : ${link.droppedOutgoingBytes} (queued while link was down)")

        appendLine()

        appendLine("[RECEIVER \"\$\$\" TRANSPORT]")
        appendLine("frames in        : ${chc.framesIn}")
        appendLine("business packets : ${chc.packetsIn}")
        appendLine("false syncs      : ${chc.badTrailers}")
        appendLine("last packet      : ${formatTimestamp(chc.lastPacketAt)}")
        appendLine("frames out       : ${chc.framesOut}  last ${formatTimestamp(chc.lastFrameOutAt)}")
        // Each block id prints as at least four uppercase hex digits with its count, so key 26
        // with count 3 gives "0x001A x3". Entries follow the map's own iteration order, and an
        // empty map prints "-".
        appendLine("block ids seen   : " + chc.blockIdCounts.entries
            .joinToString { "0x%04X x%d".format(it.key, it.value) }
            .ifEmpty { "-" })

        appendLine()

        appendLine("[GNSS] (values exactly as the receiver reports them)")
        // With a null fix, both the name and the code fall back, giving "NO DATA (GGA field 6 =
        // -)".
        appendLine("fix quality      : ${fix?.fixQuality?.name ?: "NO DATA"} " +
                "(GGA field 6 = ${fix?.fixQuality?.code ?: "-"})")
        // The separately passed satellites count is printed only when fix is non-null. Otherwise
        // the line reads "N/A" even if satellites is nonzero.
        appendLine("satellites used  : ${if (fix != null) satellites else "N/A"}")
        appendLine("latitude         : ${fix?.latitude ?: "N/A"}")
        appendLine("longitude        : ${fix?.longitude ?: "N/A"}")
        appendLine("altitude (m)     : ${fix?.altitudeMeters ?: "N/A"}")
        appendLine("hdop             : ${fix?.hdop ?: "N/A"}")
        // A blank UTC string is treated the same as a missing one.
        appendLine("utc              : ${fix?.timeUtc?.takeIf { it.isNotBlank() } ?: "N/A"}")
        appendLine("correction age   : ${fix?.ageOfDiffCorrSeconds?.let { "$it s" } ?: "N/A (not reported)"}")
        appendLine("ref station id   : ${fix?.diffReferenceStationId ?: "N/A (not reported)"}")
        appendLine("last fix at      : ${formatTimestamp(lastFixAt)}")
        // Counts are sorted highest first, so {RMC=40, GGA=120} prints "GGA=120, RMC=40".
        // sortedByDescending is stable, so ties keep map order.
        appendLine("sentences seen   : " + messageTypeCounts.entries
            .sortedByDescending { it.value }
            .joinToString { "${it.key}=${it.value}" }
            .ifEmpty { "-" })

        appendLine()

        appendLine("[NTRIP]")
        appendLine("state            : ${describe(ntripState)}")
        appendLine("caster           : ${profile.host}:${profile.port}")
        appendLine("mountpoint       : ${profile.mountpoint}")
        appendLine("username         : ${profile.username.ifBlank { "(none)" }}")
        // The profile password is never read here; fixed text takes its line.
        appendLine("password         : (not included in diagnostics)")
        appendLine("caster reply     : ${ntrip.lastStatusLine ?: "-"}")
        appendLine("logins           : ${ntripStats.loginCount}")
        appendLine("unexpected drops : ${ntripStats.unexpectedDrops}")
        appendLine("reconnect tries  : ${ntripStats.reconnectAttempts}")
        appendLine("gga sent         : ${ntripStats.ggaSent}")
        appendLine("last drop        : ${ntripStats.lastDropReason ?: "-"} at ${formatTimestamp(ntripStats.lastDropAt)}")

        appendLine()

        appendLine("[RTCM]")
        appendLine("framing to rx    : ${framing ?: "unavailable"}")
        appendLine("bytes received   : ${ntrip.totalRtcmBytesReceived}")
        appendLine("bytes forwarded  : ${ntrip.totalRtcmBytesForwarded}")
        appendLine("valid frames     : ${ntrip.validRtcmFrames}")
        appendLine("crc failures     : ${ntrip.invalidRtcmFrames}")
        appendLine("first / last     : ${formatTimestamp(ntrip.firstRtcmAt)} / ${formatTimestamp(ntrip.lastRtcmAt)}")
        // The age is the millisecond difference divided by 1000.0. A lastRtcmAt 2500 ms before now
        // prints "2.5 s", and no RTCM yet prints "-".
        appendLine("last byte age    : ${ntrip.lastRtcmAt?.let { "${(now - it) / 1000.0} s" } ?: "-"}")
        appendLine("message types    :")
        // The "(none)" line and the loop below exclude each other through the map's emptiness. An
        // empty map prints only "(none)"; otherwise each type gets one line with its label from
        // rtcmTypeName.
        if (ntrip.rtcmTypeCounts.isEmpty()) {
            appendLine("  (none)")
        }
        for ((type, count) in ntrip.rtcmTypeCounts) {
            appendLine("  $type : $count   (${rtcmTypeName(type)})")
        }
        appendLine("mountpoint notes :")
        // Notes are derived from the same counts map. If none are returned, the header line stands
        // with nothing beneath it.
        for (note in mountpointContentNotes(ntrip.rtcmTypeCounts)) {
            appendLine("  - $note")
        }

        appendLine()

        appendLine("[STABILITY]")
        appendLine("monitoring       : ${stability.monitoring}")
        appendLine("stable for       : ${formatDuration(stability.stableForMs)} of ${formatDuration(stability.targetMs)}")
        appendLine("bt drops         : ${stability.btDrops}")
        appendLine("ntrip drops      : ${stability.ntripDrops}")
        // Both gap lengths are stored in milliseconds and divided by 1000.0, so 3200 prints "3.2
        // s".
        appendLine("rtcm gaps        : ${stability.rtcmGaps} (longest ${stability.maxRtcmGapMs / 1000.0} s)")
        appendLine("gnss gaps        : ${stability.ggaGaps} (longest ${stability.maxGgaGapMs / 1000.0} s)")
        // The largest step is rounded to two decimals, so 1.236 prints "1.24 m".
        appendLine("position jumps   : ${stability.positionJumps} (max step ${"%.2f".format(stability.maxPositionStepM)} m)")
        appendLine("last disruption  : ${stability.lastDisruption ?: "-"} at ${formatTimestamp(stability.lastDisruptionAt)}")

        appendLine()

        // This footer is appended after every section on each call, regardless of the state values
        // passed in.
        appendLine("NOTE: RTK state above is whatever the receiver reported. GEO3NEX never derives a")
        appendLine("fix quality from RTCM activity.")
    }
}
