/*
 * Checks PointCsv.export on one point. Rows end with CRLF, and text that needs it is quoted with
 * its quotes doubled. A value starting with = gets a leading apostrophe, while a negative number
 * does not.
 */
package com.lanmevan.app.data

import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.export.PointCsv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PointCsvTest {
    @Test
    fun rowsQuoteCommasAndDoubleQuotesAndDefuseFormulasButNotNegativeNumbers() {
        val p = SurveyPointEntity(
            projectId = 1, name = "=P1", timestamp = 0L, operator = "Ann", solution = "RTK_FIXED",
            satellites = 20, hdop = 0.7, vdop = null, correctionAgeSec = 1.0, referenceStationId = null,
            rawLatitude = 6.5, rawLongitude = -3.4, rawEllipsoidalHeight = 60.0, projectX = 500100.5,
            projectY = 718000.25, projectElevation = 60.0, coordinateSystemId = 1, coordinateSystemVersion = 2,
            qcResult = "PASS", qcMessage = "", notes = "kerb, \"north\" side",
        )
        // Header, one row, then an empty string left by the final CRLF.
        val lines = PointCsv.export("Site", "UTM 31N", listOf(p)).split("\r\n")
        assertEquals(3, lines.size)
        assertEquals("", lines[2])
        val row = lines[1]
        // Projected values print with 3 decimals and latitude and longitude with 9. The null VDOP
        // and reference station leave empty fields.
        assertTrue(row, row.startsWith("'=P1,RTK_FIXED,20,0.7,,1.0,,PASS,,500100.500,718000.250,60.000,6.500000000,-3.400000000,"))
        assertTrue(row, row.endsWith(",UTM 31N,2,1970-01-01T00:00:00Z,Ann,1,,\"kerb, \"\"north\"\" side\""))
    }
}
