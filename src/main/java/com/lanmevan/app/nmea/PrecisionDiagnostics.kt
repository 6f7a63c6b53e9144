/*
 * Records, per five-letter NMEA address, how often a sentence arrived and whether its precision
 * fields held values, then renders that record as plain text. Callers pass every line to observe
 * with its decoded sentence, or null when decoding failed, plus the current time. snapshot hands a
 * copy of the map to precisionEvidenceReport, which adds fix, GST and connection state.
 */
package com.lanmevan.app.nmea

import java.time.Instant

/** Bounded per-type evidence of observed NMEA sentences and their precision fields. */
class PrecisionDiagnostics {
    /**
     * Insertion order drives eviction; updating an existing key keeps its place.
     */
    private val entries = LinkedHashMap<String, SentenceEvidence>()

    fun clear() {
        entries.clear()
    }

    fun observe(line: String, sentence: NmeaSentence?, now: Long) {
        val token = line.removePrefix("$").substringBefore(',')
        // Only tokens of exactly five capital letters, such as GNGGA, are kept; anything else is
        // ignored.
        val type = if (token.matches(Regex("[A-Z]{2}[A-Z]{3}"))) token else return
        // With 32 keys stored, a new key enters only if its last three letters name a prioritized
        // type; it displaces the oldest non-prioritized key, or the oldest key if none.
        if (type !in entries && entries.size >= MAX_TYPES) {
            val prioritized = setOf("GGA", "GSA", "GST", "GNS", "GBS")
            if (!prioritized.contains(type.takeLast(3))) return
            val evicted = entries.keys.firstOrNull { it.takeLast(3) !in prioritized }
                ?: entries.keys.first()
            entries.remove(evicted)
        }
        val facts = when (sentence) {
            is NmeaSentence.Gga -> "HDOP=${sentence.fix.hdop != null}"
            is NmeaSentence.Gsa -> {
                val s = sentence.info
                "PDOP=${s.pdop != null}, HDOP=${s.hdop != null}, VDOP=${s.vdop != null}, " +
                    "fix=${s.fixType}, systemId=${s.systemId ?: "absent"}"
            }
            is NmeaSentence.Gst -> {
                val update = sentence.info
                // Raw fields are checked beside the decoded values, address at index 0, so a sigma
                // present but undecoded shows false then true.
                val fields = line.substringBefore('*').split(',')
                "North sigma=${update.northSigmaM != null}, East sigma=${update.eastSigmaM != null}, " +
                    "height sigma=${update.heightSigmaM != null}; fields present: " +
                    "North=${fields.getOrNull(6)?.isNotBlank() == true}, " +
                    "East=${fields.getOrNull(7)?.isNotBlank() == true}, height=${fields.getOrNull(8)?.isNotBlank() == true}"
            }
            null -> "parse/checksum rejected"
            else -> "no precision decoder for this type"
        }
        // Only GSA and GST keep a sample, capped at 256 characters; any other outcome, a rejected
        // line included, clears it.
        val raw = line.take(RAW_EXCERPT_CHARS).takeIf {
            sentence is NmeaSentence.Gsa || sentence is NmeaSentence.Gst
        }
        // Count carries over, so a key seen three times holds 3, while time, facts and sample come
        // from the latest line only.
        entries[type] = SentenceEvidence(
            count = (entries[type]?.count ?: 0L) + 1L,
            at = now,
            fields = facts,
            sample = raw,
        )
    }

    fun snapshot(): Map<String, SentenceEvidence> = entries.toMap()

    private companion object {
        const val MAX_TYPES = 32
        const val RAW_EXCERPT_CHARS = 256
    }
}

internal fun precisionEvidenceReport(
    entries: Map<String, SentenceEvidence>,
    connected: Boolean,
    now: Long,
    fix: GgaFix?,
    gst: GstSample?,
    dopAvailable: Boolean,
): String = buildString {
    appendLine("GEO3NEX precision sources — ${if (connected) "connected" else "disconnected; last session evidence"}")
    // Any talker counts, so GPGSA alone yields Yes for GSA.
    listOf("GGA", "GSA", "GST", "GNS", "GBS").forEach { sentence ->
        val seen = entries.filterKeys { it.endsWith(sentence) }
        appendLine("$sentence received: ${if (seen.isEmpty()) "No" else "Yes"}")
    }
    // Age is clamped to zero when the stored time is later than now.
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
