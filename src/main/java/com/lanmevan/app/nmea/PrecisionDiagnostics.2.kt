package com.lanmevan.app.nmea

import java.time.Instant

/**
 * Builds text only from the values passed in; nothing is sent to the receiver.
 */
internal fun precisionEvidenceReport(
    entries: Map<String, SentenceEvidence>,
    connected: Boolean,
    now: Long,
    fix: GgaFix?,
    gst: GstSample?,
    dopAvailable: Boolean,
): String = buildString {
    appendLine("GEO3NEX precision sources — ${if (connected) "connected" else "disconnected; last session evidence"}")
    listOf("GGA", "GSA", "GST", "GNS", "GBS").forEach { sentence ->
        val seen = entries.filterKeys { it.endsWith(sentence) }
        appendLine("$sentence received: ${if (seen.isEmpty()) "No" else "Yes"}")
    }
    // Age is clamped at zero so a timestamp ahead of now never prints a negative age.
    entries.forEach { (key, e) ->
        appendLine(
            "$key: count=${e.count}; last UTC=${Instant.ofEpochMilli(e.at)}; " +
                "age=${(now - e.at).coerceAtLeast(0L)} ms; ${e.fields}",
        )
        e.sample?.let { appendLine(it) }
    }
    appendLine(
        "NMEA combined DOP usable: $dopAvailable. Only fresh combined GN GSA without a " +
            "per-system ID is selected; other scopes need receiver documentation.",
    )
    // Evidence from a disconnected session is never reported as usable GST.
    appendLine(
        "GST usable for current GGA epoch: " +
            (connected && PrecisionRules.currentGst(gst, fix, now) != null),
    )
    appendLine("GGA UTC=${fix?.timeUtc ?: "absent"}; latest GST UTC=${gst?.info?.timeUtc ?: "absent"}")
    appendLine(
        "Precision expires after ${PrecisionRules.MAX_AGE_MS / 1000} s. GST UTC must " +
            "match GGA UTC; empty or invalid numbers stay unavailable.",
    )
    appendLine(
        "If GSA/GST are absent: verify NMEA GSA and GST output on the receiver's Bluetooth/SPP port " +
            "(not just another output port), using documented CHCNAV settings. " +
            "No output settings were changed by this report.",
    )
    appendLine(
        "GGA alone contains none of PDOP, VDOP or position sigmas. Supported X10 " +
            "040C DOP and 0430 direct precision are reported separately below; binary precision " +
            "takes priority when fresh.",
    )
}
