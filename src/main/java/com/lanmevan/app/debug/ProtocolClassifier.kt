package com.lanmevan.app.debug

/**
 * Classifies a raw byte stream by its leading bytes. RTCM3 frames start with
 * a 211 preamble (0xD3). NMEA sentences start with '$' (0x24) and are ASCII.
 */
object ProtocolClassifier {

    private const val RTCM3_PREAMBLE = 0xD3

    fun classify(bytes: ByteArray): ProtocolGuess {
        if (bytes.isEmpty()) return ProtocolGuess.EMPTY
        val first = bytes[0].toInt() and 0xFF
        val printableAscii = HexDump.isPrintableAscii(bytes)
        return when {
            // A leading '$' isn't enough; a buffer that isn't printable ASCII ends as
            // UNKNOWN_BINARY.
            first == '$'.code && printableAscii -> ProtocolGuess.NMEA
            // Only the preamble byte is checked; no length or CRC.
            first == RTCM3_PREAMBLE -> ProtocolGuess.RTCM3
            printableAscii -> ProtocolGuess.UNKNOWN_TEXT
            else -> ProtocolGuess.UNKNOWN_BINARY
        }
    }
}
