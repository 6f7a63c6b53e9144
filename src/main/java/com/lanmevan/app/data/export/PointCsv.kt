package com.lanmevan.app.data.export

import com.lanmevan.app.data.db.SurveyPointEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Exports survey points to CSV.
 *
 * Every row carries **both** the project coordinates and the raw latitude,
 * longitude and ellipsoidal height. Rows are CRLF-terminated for broad
 * spreadsheet/CAD compatibility, and field values are escaped per RFC 4180.
 */
object PointCsv : PointExporter {

    override val fileExtension = "csv"
    override val mimeType = "text/csv"

    private val header = listOf(
        "Point",
        "Solution",
        "Satellites",
        "HDOP",
        "VDOP",
        "CorrectionAge_s",
        "ReferenceStation",
        "QC",
        "QC_Message",
        "Easting",
        "Northing",
        "Elevation",
        "Latitude",
        "Longitude",
        "EllipsoidalHeight",
        "CoordinateSystem",
        "CoordinateSystemVersion",
        "TimeUTC",
        "Operator",
        "Epochs",
        "Spread_m",
        "Notes"
    )

    override fun export(
        projectName: String,
        coordinateSystemName: String,
        points: List<SurveyPointEntity>
    ): String {
        // SimpleDateFormat is not thread-safe, so each call makes its own; times are formatted in
        // UTC with a literal Z suffix.
        val timeFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val sb = StringBuilder()
        // The header is written unescaped; none of its names contain a comma or quote.
        sb.append(header.joinToString(",")).append("\r\n")

        for (p in points) {
            // Field order must match the header column for column (22 fields each).
            val row = listOf(
                p.name,
                p.solution,
                p.satellites.toString(),
                num(p.hdop, 1),
                num(p.vdop, 1),
                num(p.correctionAgeSec, 1),
                p.referenceStationId ?: "",
                p.qcResult,
                p.qcMessage,
                num(p.projectX, 3),
                num(p.projectY, 3),
                num(p.projectElevation, 3),
                num(p.rawLatitude, 9),
                num(p.rawLongitude, 9),
                num(p.rawEllipsoidalHeight, 3),
                coordinateSystemName,
                p.coordinateSystemVersion.toString(),
                timeFmt.format(Date(p.timestamp)),
                p.operator,
                p.epochCount.toString(),
                num(p.spreadM, 3),
                p.notes
            )
            // Every field goes through escape, so numeric fields are checked for a leading sign as
            // well.
            sb.append(row.joinToString(",") { escape(it) }).append("\r\n")
        }
        return sb.toString()
    }

    /**
     * A null value becomes an empty field. Locale.US keeps '.' as the decimal separator so a value
     * never adds a column. Example: num(1.23456, 3) gives "1.235".
     */
    private fun num(v: Double?, decimals: Int): String =
        if (v == null) "" else String.format(Locale.US, "%.${decimals}f", v)

    /** Quote a field if it contains a comma, quote, CR or newline; double internal quotes. */
    fun escape(field: String): String {
        // Neutralise spreadsheet formula injection: a field a viewer would treat as a
        // formula (=, +, -, @ or leading tab/CR) could execute when opened in Excel.
        // Prefix it with a literal apostrophe, unless it is a plain negative number.
        val neutral = if (field.isNotEmpty() && field[0] in "=+-@\t\r" &&
            !field.matches(Regex("-\\d+(\\.\\d+)?"))
        ) "'$field" else field
        // Quoting is decided on the neutralised text, so the apostrophe prefix ends up inside the
        // quotes.
        val needsQuoting = neutral.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        if (!needsQuoting) return neutral
        // Example: a"b,c becomes "a""b,c".
        return "\"" + neutral.replace("\"", "\"\"") + "\""
    }
}
