/*
 * Supplies two composables for coordinate-geometry screens. AngleField parses its text with
 * AngleFormatter on each recomposition and marks an error only after the caller sets submitted.
 * ResultPointBlock shows nothing, an error card, or a card of coordinate rows plus a save section,
 * depending on the CogoResult. The same rows feed both the card lines and the copied report.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.AngleFormat
import com.lanmevan.app.domain.cogo.AngleFormatter
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult

/** Angle entry. The display format selects deg/min/sec vs decimal grads; the quadrant is echoed. */
@Composable
internal fun AngleField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    format: AngleFormat,
    submitted: Boolean,
) {
    val parsed = AngleFormatter.parseAngle(value, format)
    // While submitted is false, unparseable text gets no error styling, so the field does not turn
    // red mid-typing.
    val isError = submitted && parsed == null
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = {
            val hint = if (format == AngleFormat.GON) " (gon)" else " (deg or d m s)"
            Text("$label$hint")
        },
        supportingText = {
            when {
                isError -> Text("Enter an angle, e.g. 45.5 or 45 30 00")
                // For valid input the quadrant of the parsed angle is echoed; when neither branch
                // matches, no supporting text is shown.
                parsed != null -> Text(AngleFormatter.quadrant(parsed, 1))
            }
        },
        isError = isError,
        singleLine = true,
    )
}

// ---------------------------------------------------------------------------------------------
// Shared result rendering
// ---------------------------------------------------------------------------------------------

/** Renders a [CogoResult<CogoPoint>] with a save-result action. */
@Composable
internal fun ResultPointBlock(
    model: WorkspaceViewModel,
    result: CogoResult<CogoPoint>?,
    display: CogoDisplay,
    title: String,
    projectId: Long?,
    onSaved: () -> Unit,
) {
    when (result) {
        // A null result renders nothing, so the block stays empty until a calculation has run.
        null -> Unit
        is CogoResult.Err -> CogoErrorCard(result.reason)
        is CogoResult.Ok -> {
            val p = result.value
            val rows = buildList {
                add("Easting" to fmtCoord(p.easting, display))
                add("Northing" to fmtCoord(p.northing, display))
                // Elevation is listed only when the point has one, giving two or three rows.
                if (p.hasElevation) add("Elevation" to fmtCoord(p.elevation, display))
            }
            // The copy text is the upper-cased title followed by one "Key: value" line per row.
            val report = buildString {
                appendLine(title.uppercase())
                rows.forEach { (k, v) -> appendLine("$k: $v") }
            }
            CogoResultCard(title = "Calculated point", lines = rows, copyText = report)
            // projectId is passed as sourceId, and onSaved is wired to the onStakeout callback.
            SaveResultSection(
                ws = model,
                point = p,
                sourceId = projectId,
                defaultDescription = title,
                onStakeout = onSaved,
            )
        }
    }
}
