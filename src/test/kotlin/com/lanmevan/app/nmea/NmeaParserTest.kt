/*
 * Checks NmeaParser.parseLine on one sample sentence for each of GGA, RMC, GSA, GST and VTG. Each
 * test casts the result to its NmeaSentence subtype and reads its fields. The last test checks
 * that a bad checksum gives null and that a type with no decoder gives Unsupported.
 */
package com.lanmevan.app.nmea

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NmeaParserTest {

    private fun parse(line: String) = NmeaParser.parseLine(line)

    @Test
    fun ggaFieldsIncludingUtcQualityHeightsAndDifferentialAge() {
        val fix = (parse("\$GPGGA,123519,4807.038,N,01131.000,E,4,08,0.9,545.4,M,46.9,M,1.2,0031*6D") as NmeaSentence.Gga).fix
        assertEquals("123519", fix.timeUtc)
        // ddmm.mmm: 48 + 7.038 / 60 = 48.1173.
        assertEquals(48.1173, fix.latitude!!, 1e-9)
        // dddmm.mmm: 11 + 31.000 / 60 = 11.5166….
        assertEquals(11.516666666666667, fix.longitude!!, 1e-9)
        assertEquals(FixQuality.RTK_FIXED, fix.fixQuality)
        assertEquals(8, fix.satellitesUsed)
        // A 0.0 delta: values read straight from the text must match exactly.
        assertEquals(0.9, fix.hdop!!, 0.0)
        assertEquals(545.4, fix.altitudeMeters!!, 0.0)
        assertEquals(46.9, fix.geoidSeparationMeters!!, 0.0)
        assertEquals(1.2, fix.ageOfDiffCorrSeconds!!, 0.0)
        assertEquals("0031", fix.diffReferenceStationId)
    }

    @Test
    fun rmcWesternLongitudeIsNegativeWithCourseAndDate() {
        val fix = (parse("\$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*78") as NmeaSentence.Rmc).fix
        assertEquals("123519", fix.timeUtc)
        assertEquals('A', fix.status)
        // W makes the longitude negative, here −(11 + 31/60).
        assertEquals(-11.516666666666667, fix.longitude!!, 1e-9)
        assertEquals(84.4, fix.courseDegrees!!, 0.0)
        assertEquals("230394", fix.dateUtc)
    }

    @Test
    fun gsaSkipsEmptySatelliteSlotsAndReadsDopsAndSystemId() {
        val info = (parse("\$GNGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1,1*3A") as NmeaSentence.Gsa).info
        assertEquals('A', info.mode)
        assertEquals(3, info.fixType)
        // Empty slots are skipped, so the 12 slots give five ids, with their leading zeros gone.
        assertEquals(listOf(4, 5, 9, 12, 24), info.satelliteIds)
        assertEquals(2.5, info.pdop!!, 0.0)
        // HDOP 1.3 sits between these two values; the last field, 1, is the system id.
        assertEquals(2.1, info.vdop!!, 0.0)
        assertEquals(1, info.systemId)
        assertEquals("GN", info.talker)
    }

    @Test
    fun gstSigmasAreLatitudeLongitudeHeightFields() {
        val info = (parse("\$GPGST,123519.00,0.006,0.023,0.020,273.6,0.012,0.016,0.031*59") as NmeaSentence.Gst).info
        assertEquals("123519.00", info.timeUtc)
        assertEquals(0.012, info.northSigmaM!!, 0.0)
        assertEquals(0.016, info.eastSigmaM!!, 0.0)
        assertEquals(0.031, info.heightSigmaM!!, 0.0)
        // 0.02 equals sqrt(0.012² + 0.016²) and also the 0.020 semi-minor field; the 1e-12 delta
        // leaves room for rounding.
        assertEquals(0.02, info.hrmsM!!, 1e-12)
    }

    @Test
    fun vtgTrueCourseAndSpeeds() {
        val info = (parse("\$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48") as NmeaSentence.Vtg).info
        assertEquals(54.7, info.courseTrueDegrees!!, 0.0)
        assertEquals(5.5, info.speedKnots!!, 0.0)
        assertEquals(10.2, info.speedKmh!!, 0.0)
    }

    @Test
    fun badChecksumIsRefusedAndUnknownTypeIsUnsupported() {
        // Only the checksum differs from the VTG sentence accepted above, and the mismatch gives
        // null.
        assertNull(parse("\$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*49"))
        // Without a checksum the line is parsed unchecked; a type with no decoder stays Unsupported.
        assertTrue(parse("\$GPZDA,123519,04,07,2024,00,00") is NmeaSentence.Unsupported)
    }
}
