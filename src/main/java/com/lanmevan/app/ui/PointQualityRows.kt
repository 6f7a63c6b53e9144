/*
 * Lists a stored point's solution type, QC outcome, satellite and dilution figures, correction
 * details, epoch statistics, timestamp and operator as labelled rows. QualityContent creates the
 * row holder for one point and invokes it straight away. A missing optional value either shows as
 * not reported or drops its row entirely, depending on the field.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.survey.Solution
import java.util.Date
import java.util.Locale

private class PointQualityRows(private val point: SurveyPointEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Matches the stored solution string to an enum constant by name. If no constant matches,
        // the raw string is shown instead of a label.
        val solution = Solution.entries.firstOrNull { it.name == point.solution }
        KeyValueRow("Solution", solution?.label ?: point.solution)
        KeyValueRow("QC", point.qcResult)
        if (point.qcMessage.isNotBlank()) {
            Text(point.qcMessage, style = MaterialTheme.typography.bodySmall)
        }
        KeyValueRow("Satellites", point.satellites.toString())
        // A missing HDOP still gets a row reading not reported, while a missing VDOP on the next
        // line gets no row at all.
        KeyValueRow("HDOP", point.hdop?.let { "%.1f".format(Locale.US, it) } ?: "not reported")
        point.vdop?.let { KeyValueRow("VDOP", "%.1f".format(Locale.US, it)) }
        KeyValueRow(
            "Corr. age",
            point.correctionAgeSec?.let { "%.1f s".format(Locale.US, it) } ?: "not reported",
        )
        KeyValueRow("Reference", point.referenceStationId ?: "not reported")
        KeyValueRow("Epochs", point.epochCount.toString())
        point.spreadM?.let {
            KeyValueRow("Spread", "%.3f m".format(Locale.US, it))
        }
        // This row appears only for a point that was re-observed, so a count of 2 reads 2x.
        if (point.reobservedCount > 0) {
            KeyValueRow("Re-observed", "${point.reobservedCount}x")
        }
        // Date reads the timestamp as milliseconds since the epoch.
        KeyValueRow("Time", pointDate.format(Date(point.timestamp)))
        // A blank operator name shows as a dash.
        KeyValueRow("Operator", point.operator.ifBlank { "-" })
    }
}

/** The solution and quality figures of a stored point, as rows. */
@Composable
internal fun QualityContent(point: SurveyPointEntity) = PointQualityRows(point).invoke()
