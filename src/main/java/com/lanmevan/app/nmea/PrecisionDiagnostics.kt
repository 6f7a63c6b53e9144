package com.lanmevan.app.nmea

/** Bounded per-type evidence of observed NMEA sentences and their precision fields. */
class PrecisionDiagnostics {
    private val entries = LinkedHashMap<String, SentenceEvidence>()

    fun clear() {
        entries.clear()
    }

    fun observe(line: String, sentence: NmeaSentence?, now: Long) {
        val token = line.removePrefix("$").substringBefore(',')
        // Only five-capital talker+type tokens such as "GPGGA" are kept; other lines are dropped
        // uncounted.
        val type = if (token.matches(Regex("[A-Z]{2}[A-Z]{3}"))) token else return
        // When full, a new type gets in only if it is precision-related. It evicts the
        // earliest-inserted other type, or else the earliest entry.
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
                // Fields 6–8 are checked in the raw line, so a present but undecoded sigma shows
                // as a mismatch.
                val fields = line.substringBefore('*').split(',')
                "North sigma=${update.northSigmaM != null}, East sigma=${update.eastSigmaM != null}, " +
                    "height sigma=${update.heightSigmaM != null}; fields present: " +
                    "North=${fields.getOrNull(6)?.isNotBlank() == true}, " +
                    "East=${fields.getOrNull(7)?.isNotBlank() == true}, height=${fields.getOrNull(8)?.isNotBlank() == true}"
            }
            null -> "parse/checksum rejected"
            else -> "no precision decoder for this type"
        }
        // Raw text is kept only for GSA and GST, capped at 256 characters.
        val raw = line.take(RAW_EXCERPT_CHARS).takeIf {
            sentence is NmeaSentence.Gsa || sentence is NmeaSentence.Gst
        }
        entries[type] = SentenceEvidence(
            count = (entries[type]?.count ?: 0L) + 1L,
            at = now,
            fields = facts,
            sample = raw,
        )
    }

    /**
     * Returns a copy, so later observations don't change it.
     */
    fun snapshot(): Map<String, SentenceEvidence> = entries.toMap()

    private companion object {
        const val MAX_TYPES = 32
        const val RAW_EXCERPT_CHARS = 256
    }
}
