/*
 * Turns one text line into a typed NMEA sentence: it trims the line, requires a leading '$',
 * checks the optional hex checksum after '*', splits the body on commas and picks a builder from
 * the last three characters of the first field. Each builder reads fields by position with
 * getOrNull, so short sentences give nulls or defaults instead of exceptions. A bad prefix, a
 * checksum mismatch or a failed GSA/GST token check returns null. Any other code returns
 * Unsupported holding the trimmed line.
 */
package com.lanmevan.app.nmea

import kotlin.math.floor

/**
 * Parser de sentencias NMEA: valida el checksum si viene y extrae GGA, RMC, GST, GSA, VTG y GSV;
 * cualquier otra sentencia válida se devuelve como Unsupported.
 */
object NmeaParser {

    fun parseLine(line: String): NmeaSentence? {
        val trimmed = line.trim()
        if (!trimmed.startsWith("\$")) return null

        // The first '*' separates the body from the checksum; a line without '*' is accepted with
        // no check.
        val starIdx = trimmed.indexOf('*')
        val body = if (starIdx >= 0) trimmed.substring(1, starIdx) else trimmed.substring(1)
        val checksumText = if (starIdx >= 0) trimmed.substring(starIdx + 1) else null

        if (checksumText != null) {
            // Checksum text that is not hex rejects the line; "*4A" expects 0x4A, which is 74.
            val expected = checksumText.trim().toIntOrNull(16) ?: return null
            var xor = 0
            // XOR over every character strictly between '$' and '*'.
            for (c in body) xor = xor xor c.code
            if (xor != expected) return null
        }

        val fields = body.split(",")
        if (fields.isEmpty()) return null
        val token = fields[0]
        // takeLast(3) ignores the talker, so "GPGGA" and "GNGGA" both dispatch as GGA; a token
        // shorter than three characters is used whole.
        val code = token.takeLast(3)

        // GSA/GST exigen talker + código en mayúsculas ASCII ([A-Z]{2}[A-Z]{3}).
        if (code in setOf("GSA", "GST") && !Regex("[A-Z]{2}[A-Z]{3}").matches(token)) return null

        return when (code) {
            "GGA" -> NmeaSentence.Gga(parseGga(fields, trimmed))
            "RMC" -> NmeaSentence.Rmc(parseRmc(fields, trimmed))
            "GST" -> {
                // Field 1 of GST, the UTC time, is what ends up in timeUtc.
                val talker = if (1 < fields.size) fields[1] else ""
                NmeaSentence.Gst(
                    GstInfo(
                        timeUtc = talker,
                        northSigmaM = fields.getOrNull(6).precisionNumber(),
                        eastSigmaM = fields.getOrNull(7).precisionNumber(),
                        heightSigmaM = fields.getOrNull(8).precisionNumber(),
                    ),
                )
            }
            "GSA" -> NmeaSentence.Gsa(parseGsa(fields, trimmed))
            "VTG" -> NmeaSentence.Vtg(parseVtg(fields, trimmed))
            "GSV" -> NmeaSentence.Gsv(parseGsv(fields, trimmed))
            else -> NmeaSentence.Unsupported(trimmed)
        }
    }

    /**
     * Fields 10 and 12 are skipped; the code reads 9, 11, 13 and 14 only.
     */
    private fun parseGga(f: List<String>, raw: String): GgaFix = GgaFix(
        timeUtc = if (1 < f.size) f[1] else "",
        latitude = toDecimalDegrees(f.getOrNull(2), f.getOrNull(3)),
        longitude = toDecimalDegrees(f.getOrNull(4), f.getOrNull(5)),
        fixQuality = FixQuality.fromCode(f.getOrNull(6)?.toIntOrNull()),
        satellitesUsed = f.getOrNull(7)?.toIntOrNull() ?: 0,
        hdop = f.getOrNull(8).precisionNumber(),
        altitudeMeters = f.getOrNull(9)?.toDoubleOrNull(),
        geoidSeparationMeters = f.getOrNull(11)?.toDoubleOrNull(),
        ageOfDiffCorrSeconds = f.getOrNull(13)?.toDoubleOrNull(),
        diffReferenceStationId = f.getOrNull(14)?.takeIf { it.isNotBlank() },
        raw = raw,
    )

    private fun parseRmc(f: List<String>, raw: String): RmcFix = RmcFix(
        timeUtc = if (1 < f.size) f[1] else "",
        status = (if (2 < f.size) f[2] else "V").firstOrNull() ?: 'V',
        latitude = toDecimalDegrees(f.getOrNull(3), f.getOrNull(4)),
        longitude = toDecimalDegrees(f.getOrNull(5), f.getOrNull(6)),
        speedKnots = f.getOrNull(7)?.toDoubleOrNull(),
        courseDegrees = f.getOrNull(8)?.toDoubleOrNull(),
        dateUtc = if (9 < f.size) f[9] else "",
        raw = raw,
    )

    private fun parseGsa(f: List<String>, raw: String): GsaInfo = GsaInfo(
        mode = (if (1 < f.size) f[1] else "A").firstOrNull() ?: 'A',
        fixType = f.getOrNull(2)?.toIntOrNull() ?: 1,
        satelliteIds = (3..14).mapNotNull { f.getOrNull(it)?.toIntOrNull() },
        pdop = f.getOrNull(15).precisionNumber(),
        hdop = f.getOrNull(16).precisionNumber(),
        vdop = f.getOrNull(17).precisionNumber(),
        systemId = f.getOrNull(18)?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: -1 },
        raw = raw,
    )

    private fun parseVtg(f: List<String>, raw: String): VtgInfo = VtgInfo(
        courseTrueDegrees = f.getOrNull(1)?.toDoubleOrNull(),
        speedKnots = f.getOrNull(5)?.toDoubleOrNull(),
        speedKmh = f.getOrNull(7)?.toDoubleOrNull(),
        raw = raw,
    )

    private fun parseGsv(f: List<String>, raw: String): GsvInfo = GsvInfo(
        totalMessages = f.getOrNull(1)?.toIntOrNull() ?: 0,
        messageNumber = f.getOrNull(2)?.toIntOrNull() ?: 0,
        satellitesInView = f.getOrNull(3)?.toIntOrNull() ?: 0,
        raw = raw,
    )

    /** "4807.038" + hemisferio → grados decimales. Devuelve null si no hay dato válido. */
    private fun toDecimalDegrees(value: String?, hemisphere: String?): Double? {
        if (value.isNullOrBlank()) return null
        val vd = value.toDoubleOrNull() ?: return null
        // For "4807.038": degrees = floor(48.07038) = 48, minutes = 7.038, result = 48 + 7.038/60
        // ≈ 48.1173; "S" or "W" makes it negative.
        val degrees = floor(vd / 100.0)
        val minutes = vd - degrees * 100.0
        val dec = degrees + minutes / 60.0
        return if (hemisphere == "S" || hemisphere == "W") -dec else dec
    }

}
