/*
 * Gives each decoded NMEA sentence kind its own case of one sealed type carrying the parsed
 * payload; Unsupported keeps the raw line.
 */
package com.lanmevan.app.nmea

sealed interface NmeaSentence {
    data class Gga(val fix: GgaFix) : NmeaSentence
    data class Rmc(val fix: RmcFix) : NmeaSentence
    data class Vtg(val info: VtgInfo) : NmeaSentence
    data class Gsa(val info: GsaInfo) : NmeaSentence
    data class Gst(val info: GstInfo) : NmeaSentence
    data class Gsv(val info: GsvInfo) : NmeaSentence
    data class Unsupported(val raw: String) : NmeaSentence
}
