package com.lanmevan.app.debug

/**
 * RtcmInfo.
 *
 * Plain facts about RTCM3 message numbers (standard RTCM SC-104 assignments).
 * It describes what the mountpoint is broadcasting; it deliberately makes no
 * claim about whether that will produce RTK on any specific receiver.
 */

/** Plain human description of an RTCM3 message number. Unknown numbers get a labeled placeholder, never a guess. */
fun rtcmTypeName(t: Int): String = when (t) {
    // Exact numbers are tried first and anything else falls through to the ranges, e.g. 1074 gives
    // "GPS MSM4".
    1005 -> "Reference station position (ARP)"
    1006 -> "Reference station position + antenna height"
    1007 -> "Antenna descriptor"
    1008 -> "Antenna descriptor"
    1033 -> "Receiver + antenna descriptors"
    1019 -> "GPS ephemeris"
    1042 -> "BeiDou ephemeris"
    1045 -> "Galileo ephemeris"
    1046 -> "Galileo ephemeris"
    1044 -> "QZSS ephemeris"
    1020 -> "GLONASS ephemeris"
    1230 -> "GLONASS code-phase biases"
    else -> when (t) {
        in 1001..1004 -> "GPS legacy observations"
        in 1009..1012 -> "GLONASS legacy observations"
        in 1071..1077 -> "GPS MSM${t - 1070}"
        in 1081..1087 -> "GLONASS MSM${t - 1080}"
        in 1091..1097 -> "Galileo MSM${t - 1090}"
        in 1101..1107 -> "SBAS MSM${t - 1100}"
        in 1111..1117 -> "QZSS MSM${t - 1110}"
        in 1121..1127 -> "BeiDou MSM${t - 1120}"
        else -> "other / not classified"
    }
}

/**
 * Plain-language, deliberately cautious commentary about what a given set of
 * seen message types may (or may not) imply for receiver-specific GNSS
 * support. Speculative wording is used where the capture alone can't prove
 * anything.
 */
fun mountpointContentNotes(counts: Map<Int, Int>): List<String> {
    // An empty map returns only this note and skips every other check.
    if (counts.isEmpty()) return listOf("No CRC-valid RTCM3 frames seen yet.")
    val notes = mutableListOf<String>()
    val types = counts.keys

    // Reference station position
    notes += if (types.any { it == 1005 || it == 1006 }) {
        "Reference station position message present (1005/1006)."
    } else {
        "No reference-station position (1005/1006) seen yet - a receiver needs " +
            "the base position to compute a baseline (some casters send it only " +
            "every ~10 s)."
    }

    // Per-constellation observation availability
    val present = mutableMapOf<String, String>()  // label -> MSM families seen
    // Records at most one entry per constellation: the MSM span if any MSM was seen, otherwise the
    // legacy number span.
    fun scan(label: String, msmRange: IntRange, legacyRange: IntRange?) {
        val msm = types.filter { it in msmRange }
        val leg = legacyRange?.let { r -> types.filter { it in r } }.orEmpty()
        if (msm.isNotEmpty()) {
            // The family is the offset into the range plus one, e.g. 1074 and 1077 in 1071..1077
            // give "MSM4-MSM7".
            val families = msm.map { ((it - msmRange.first) + 1) }.sorted()
            present[label] = "MSM" + families.first() +
                if (families.size > 1 && families.last() != families.first()) "-MSM${families.last()}" else ""
        } else if (leg.isNotEmpty()) {
            present[label] = "legacy ${leg.min()}-${leg.max()}"
        }
    }
    // mutableMapOf keeps insertion order, so the order of these calls sets the order in the joined
    // note.
    scan("GPS", 1071..1077, 1001..1004)
    scan("GLONASS", 1081..1087, 1009..1012)
    scan("Galileo", 1091..1097, null)
    scan("BeiDou", 1121..1127, null)
    scan("QZSS", 1111..1117, null)
    scan("SBAS", 1101..1107, null)

    notes += if (present.isEmpty()) {
        "No observation messages (MSM/legacy) seen - nothing to compute RTK from."
    } else {
        "Observation constellations: " + present.entries.joinToString { "${it.key} (${it.value})" }
    }

    // MSM1/MSM2 are commonly insufficient for RTK
    val cutdown = types.filter { it in 1071..1077 || it in 1081..1087 || it in 1091..1097 || it in 1111..1117 || it in 1121..1127 }
        .filter { (it % 10) in 1..2 }
    // Every MSM range checked here starts at a number ending in 1, so a last digit of 1 or 2 means
    // MSM1 or MSM2, and SBAS is left out.
    if (cutdown.isNotEmpty()) {
        notes += "MSM1/MSM2 present ($cutdown): " +
            "MSM1 has pseudorange only and MSM2 phase only - RTK needs MSM3 or higher."
    }
    // Either MSM or legacy GPS numbers count as GPS observations.
    if (types.none { it in 1071..1077 || it in 1001..1004 }) {
        notes += "No GPS observations. If the receiver's RTK engine requires GPS, " +
            "this mountpoint may be unsuitable - unproven."
    }

    // A reminder about what CRC-validity does and doesn't establish
    notes += "Validity of the CRC does not prove this mountpoint suits the " +
        "rover's location or the receiver's supported message set."
    return notes
}
