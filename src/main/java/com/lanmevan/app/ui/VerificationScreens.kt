/*
 * Compose screens for re-occupying stored survey points and comparing the result: a dialog for a
 * finished check, a per-point check history, an editor for the check limits, and a read-only QC
 * dashboard. All data comes from StateFlows on WorkspaceViewModel and SurveyViewModel, collected
 * with the lifecycle, so each view recomposes when the workspace or the GNSS stream changes.
 * Verdicts arrive as stored strings. The dashboard turns them into CheckVerdict values, keeps the
 * newest one per point and passes them with each point's qcResult to FieldWorkSummaries for the
 * counts.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.CaptureUi
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.domain.survey.CheckTolerance
import com.lanmevan.app.domain.survey.CheckVerdict
import com.lanmevan.app.domain.survey.FieldWorkSummaries
import com.lanmevan.app.domain.survey.FieldWorkSummary
import com.lanmevan.app.domain.survey.QcSettings
import com.lanmevan.app.domain.survey.toSolution
import com.lanmevan.app.nmea.GgaFix
import com.lanmevan.app.domain.survey.PointVerification
import com.lanmevan.app.domain.survey.Solution
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One formatter is shared by every history row. SimpleDateFormat keeps mutable state, so it suits
 * single-thread use such as composition. No time zone is set, so timestamps show in the device's
 * default zone.
 */
private val checkDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

/**
 * Only the exact string "PASS" gets the good colour; any other verdict text, including a different
 * letter case, gets the warning colour.
 */
@Composable
fun verdictColor(v: String): Color =
    if (v == "PASS") StatusColors.good else StatusColors.warn

/**
 * Result of a finished verification observation. The verdict is colour + text.
 */
@Composable
internal fun VerifiedDialog(c: CaptureUi.Verified, onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing OK both call onDismiss, so the caller clears the
    // Verified state in one place.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Point ${c.check.pointName} checked") },
        text = { CheckDetails(c.check) },
    )
}

@Composable
private fun CheckDetails(c: PointCheckEntity) {
    // Every figure here comes from the stored check, so the limits shown are those in force when
    // the check ran, not the current tolerance.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            c.verdict,
            modifier = Modifier.testTag("checkVerdict"),
            color = verdictColor(c.verdict),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        KeyValueRow("ΔE", PointVerification.signed(c.deltaE))
        KeyValueRow("ΔN", PointVerification.signed(c.deltaN))
        KeyValueRow("ΔZ", PointVerification.signed(c.deltaZ))
        // Horizontal shows the distance next to its limit. Vertical has no separate distance row
        // because ΔZ above already gives the signed height offset.
        KeyValueRow("Horizontal", "%.3f m (limit %.3f)".format(Locale.US, c.horizontalM, c.horizontalTolM))
        KeyValueRow("Vertical limit", "%.3f m".format(Locale.US, c.verticalTolM))
        // The stored solution name is turned back into a Solution to get its label.
        KeyValueRow("Solution", Solution.fromName(c.solution).label)
        KeyValueRow("Epochs", c.epochCount.toString())
    }
}

/** Verification history for one point. */
@Composable
internal fun PointChecksSection(ws: WorkspaceViewModel, pointId: Long) {
    val all by ws.checks.collectAsStateWithLifecycle()
    // The full check list is filtered on every recomposition, and the rows keep the order of
    // ws.checks.
    val checks = all.filter { it.pointId == pointId }
    SectionCard("Verification (${checks.size})") {
        // With no checks the card still shows, titled with a count of 0, and explains that
        // verifying leaves the stored point unchanged.
        if (checks.isEmpty()) {
            Text(
                "Not checked yet. VERIFY occupies the point again and compares; the stored point is not changed.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        checks.forEach { c ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(checkDate.format(Date(c.timestamp)), style = MaterialTheme.typography.bodySmall)
                Text(c.verdict, color = verdictColor(c.verdict), fontWeight = FontWeight.Bold)
            }
            Text(
                "ΔE ${PointVerification.signed(c.deltaE)}  " +
                    "ΔN ${PointVerification.signed(c.deltaN)}  " +
                    "ΔZ ${PointVerification.signed(c.deltaZ)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Editor for the horizontal and vertical limits used by VERIFY; each must lie in (0, 10] m. */
@Composable
internal fun CheckToleranceCard(ws: WorkspaceViewModel) {
    val saved by ws.checkTolerance.collectAsStateWithLifecycle()
    // Keying remember on saved resets both fields to the saved values, at three decimals, whenever
    // the stored tolerance changes. A save therefore replaces any half-typed text.
    var h by remember(saved) { mutableStateOf("%.3f".format(Locale.US, saved.horizontalM)) }
    var v by remember(saved) { mutableStateOf("%.3f".format(Locale.US, saved.verticalM)) }
    // A comma is read as a decimal point, so "0,05" parses as 0.05. The accepted range is (0, 10]:
    // 0 and 10.001 give null, 10 is accepted, and "NaN" fails the comparison.
    val hv = h.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it <= 10 }
    val vv = v.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it <= 10 }
    SectionCard("Verification tolerance") {
        NumField("Horizontal", h, { h = it }, unit = "m")
        NumField("Vertical", v, { v = it }, unit = "m")
        if (hv == null || vv == null) Text("Enter limits between 0 and 10 m.", color = StatusColors.bad)
        // The !! cannot fail because the button is enabled only when both values parse. It also
        // needs a change from the saved limits, so typing "0.0200" over a saved 0.02 leaves it
        // disabled.
        Button(
            onClick = { ws.saveCheckTolerance(CheckTolerance(hv!!, vv!!)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = hv != null && vv != null && (hv != saved.horizontalM || vv != saved.verticalM),
        ) { Text("Save tolerance") }
    }
}

/**
 * Read-only. Shows the live GNSS state, the field-work summary of the open
 * project and the verification tolerance.
 */
@Composable
internal fun QcDashboardScreen(engine: SurveyViewModel, ws: WorkspaceViewModel, onBack: () -> Unit) {
    val fix by engine.latestFix.collectAsStateWithLifecycle()
    val dop by engine.latestDop.collectAsStateWithLifecycle()
    val points by ws.points.collectAsStateWithLifecycle()
    val checks by ws.checks.collectAsStateWithLifecycle()
    val qc by ws.qc.collectAsStateWithLifecycle()
    val project by ws.activeProject.collectAsStateWithLifecycle()
    SubScreen("QC dashboard", onBack) {
        SectionCard("GNSS") { GnssDetails(fix, dop, qc) }
        // Returning from the SubScreen lambda hides the field-work and tolerance cards when no
        // project is open, while the GNSS card above stays visible.
        if (project == null) {
            Text("Open a project to see its field work.")
            return@SubScreen
        }
        // Latest verdict per point, taken from its newest check
        val latestVerdict = checks.groupBy { it.pointId }.mapValues { (_, history) ->
            CheckVerdict.valueOf(history.maxBy { it.timestamp }.verdict)
        }
        // Points that have never been checked have no entry in latestVerdict. If two points share
        // an id, associate keeps the last one's qcResult.
        val summary = FieldWorkSummaries.of(points.associate { it.id to it.qcResult }, latestVerdict)
        SectionCard("Field work") {
            FieldWorkDetails(summary)
        }
        CheckToleranceCard(ws)
    }
}

/**
 * The live GNSS figures against the capture QC limits: solution, satellites, DOPs and correction
 * age, each with the limit it is held to. Without a fix every value shows "-".
 */
@Composable
internal fun GnssDetails(fix: GgaFix?, dop: SurveyViewModel.DopSample?, qc: QcSettings) {
    // solution is null when there is no fix, or when toSolution gives null for the fix quality.
    val solution = fix?.fixQuality?.toSolution()
    KeyValueRow("Solution", "${solution?.label ?: "-"} (min ${qc.minSolution.label})")
    KeyValueRow("Satellites", "${fix?.satellitesUsed ?: "-"} (min ${qc.minSatellites})")
    // The GSA DOP is newer than the GGA HDOP when both exist.
    val hdop = dop?.hdop ?: fix?.hdop
    KeyValueRow("HDOP", "${hdop?.let { "%.1f".format(Locale.US, it) } ?: "-"} (max ${"%.1f".format(Locale.US, qc.maxHdop)})")
    KeyValueRow("VDOP", dop?.vdop?.let { "%.1f".format(Locale.US, it) } ?: "-")
    KeyValueRow("PDOP", dop?.pdop?.let { "%.1f".format(Locale.US, it) } ?: "-")
    KeyValueRow(
        "Corr. age",
        "${fix?.ageOfDiffCorrSeconds?.let { "%.1f s".format(Locale.US, it) } ?: "-"} (max ${"%.1f s".format(Locale.US, qc.maxCorrectionAgeSec)})",
    )
    // A missing fix counts as 0 satellites and fails. HDOP must be present and within the limit. A
    // missing correction age passes, so a fix with 12 satellites, HDOP 0.9, no age and a high
    // enough solution rank meets the limits. VDOP and PDOP are shown but not tested.
    val ok = solution != null && solution.rank >= qc.minSolution.rank &&
        (fix?.satellitesUsed ?: 0) >= qc.minSatellites && hdop != null && hdop <= qc.maxHdop &&
        (fix?.ageOfDiffCorrSeconds?.let { it <= qc.maxCorrectionAgeSec } ?: true)
    Text(
        if (ok) "Meets the capture QC limits" else "Does not meet the capture QC limits",
        color = if (ok) StatusColors.good else StatusColors.warn,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Counts of the open project's points by verification state. */
@Composable
internal fun FieldWorkDetails(summary: FieldWorkSummary) {
    // The counts are shown exactly as FieldWorkSummaries computed them; this view does not check
    // that they add up to the point total.
    KeyValueRow("Points", summary.points.toString())
    KeyValueRow("Verified", summary.verified.toString())
    KeyValueRow("Check required", summary.checkRequired.toString())
    KeyValueRow("QC failed", summary.qcFailed.toString())
    KeyValueRow("Not checked", summary.notChecked.toString())
}
