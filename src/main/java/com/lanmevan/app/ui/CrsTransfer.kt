/*
 * Reads a user-chosen coordinate-system file into an import state, shares a definition through the
 * system share sheet, and draws the import dialogs. readCrsFile turns a Uri into
 * CrsImportUi.Preview or CrsImportUi.Problem. CrsImportDialog shows either state. In Preview it
 * checks the incoming name, ignoring case, against existingByLowerName. It then offers a plain
 * import, an import under a name from uniqueCopyName, or a replace request through onAskReplace.
 * In the ConfirmReplace state it imports the incoming definition carrying the existing id. The
 * dialog never changes its own state: callers move between states and store whatever onImport
 * receives.
 */
package com.lanmevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateSystemFile
import com.lanmevan.app.domain.coordinates.DatumTransformDef
import com.lanmevan.app.domain.coordinates.HorizontalAdjustment
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.domain.coordinates.VerticalAdjustment
import java.io.File

private const val MAX_FILE_BYTES = 1_000_000

/**
 * Read and decode the file at [uri]. A file we can't read is a
 * [CrsImportUi.Problem], because the input is untrusted and the user chose it.
 */
fun readCrsFile(context: Context, uri: Uri): CrsImportUi =
    try {
        // Read with a ceiling so a crafted oversized "file" can't exhaust memory.
        val bytes = context.contentResolver.openInputStream(uri)
            ?.use { it.readNBytes(MAX_FILE_BYTES + 1) }
            ?: return CrsImportUi.Problem("That file could not be opened.")
        // readNBytes stops at MAX_FILE_BYTES + 1, so a larger array means the source held at least
        // one byte past the limit. A file of exactly 1,000,000 bytes still passes.
        if (bytes.size > MAX_FILE_BYTES) {
            CrsImportUi.Problem("That file is too large to be a coordinate system.")
        } else {
            // The bytes are decoded as UTF-8, and a Rejected reason from the decoder is shown to
            // the user unchanged.
            when (val r = CoordinateSystemFile.decode(bytes.toString(Charsets.UTF_8))) {
                is CoordinateSystemFile.Result.Ok -> CrsImportUi.Preview(r.definition)
                is CoordinateSystemFile.Result.Rejected -> CrsImportUi.Problem(r.reason)
            }
        }
    } catch (_: Exception) {
        // Any Exception raised while opening, reading or decoding ends here, and only this generic
        // message reaches the user.
        CrsImportUi.Problem("That file could not be read.")
    }

/**
 * Encode [def] and hand it to the share sheet.
 */
fun shareCoordinateSystem(context: Context, def: CoordinateSystemDef) {
    // Write to an app-owned cache directory, then offer a FileProvider Uri.
    val shareDir = File(context.cacheDir, "exports").apply { mkdirs() }
    // The file name comes from fileNameFor(def.name). writeText replaces any file of that name
    // already in the exports directory.
    val file = File(shareDir, CoordinateSystemFile.fileNameFor(def.name))
    // The current time in epoch milliseconds is passed to encode along with the definition.
    file.writeText(CoordinateSystemFile.encode(def, System.currentTimeMillis()), Charsets.UTF_8)
    // The authority is the package name plus ".files". FileProvider.getUriForFile throws
    // IllegalArgumentException if no matching provider is configured to serve this file's
    // location.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.files", file
    )
    val send = Intent(Intent.ACTION_SEND).apply {
        // A generic binary type is declared, so the chooser is not limited to apps that accept a
        // specific document type.
        type = "application/octet-stream"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, def.name)
        // Without this grant, the receiving app could not open the content Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Send coordinate system").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** A name not already taken, for importing a definition alongside an existing one. */
fun uniqueCopyName(name: String, taken: Collection<String>): String {
    // Names are compared ignoring case. For example, with name "Grid" and taken containing "grid
    // (imported)", the first candidate clashes and "Grid (imported 2)" is returned.
    val existing = taken.map { it.lowercase() }.toSet()
    var candidate = "$name (imported)"
    // Numbering starts at 2, because the unnumbered "(imported)" form counts as the first copy.
    var n = 2
    while (candidate.lowercase() in existing) {
        candidate = "$name (imported $n)"
        n++
    }
    return candidate
}

/** The rows of an import preview: enough to confirm what is being imported. */
fun CoordinateSystemDef.previewLines(): List<Pair<String, String>> {
    // Rows keep a fixed order: name, ellipsoid, projection, datum, then the optional adjustments.
    val rows = mutableListOf<Pair<String, String>>()
    rows += "Name" to name
    rows += "Ellipsoid" to "${ellipsoid.name}  a=${ellipsoid.a}  1/f=${ellipsoid.invF}"
    when (val p = projection) {
        is ProjectionDef.TransverseMercator -> {
            rows += "Projection" to "Transverse Mercator"
            rows += "Central meridian" to "${p.centralMeridianDeg}°"
            rows += "Origin latitude" to "${p.originLatitudeDeg}°"
            rows += "Scale factor" to p.scaleFactor.toString()
            rows += "False E / N" to "${p.falseEasting} / ${p.falseNorthing} m"
            // The average latitude and height row appears only when either value is non-zero, so a
            // definition with both at 0.0 shows no such row.
            if (p.averageLatitudeDeg != 0.0 || p.projectionHeightM != 0.0) {
                rows += "Avg lat / height" to "${p.averageLatitudeDeg}° / ${p.projectionHeightM} m"
            }
        }
        is ProjectionDef.Utm -> rows += "Projection" to "UTM zone ${p.zone}${if (p.north) "N" else "S"}"
    }
    // The when covers None, ThreeParameter and SevenParameter; each case adds one "Datum" row, and
    // the parameter cases add more.
    when (val d = datum) {
        DatumTransformDef.None -> rows += "Datum" to "No transformation"
        is DatumTransformDef.ThreeParameter -> {
            rows += "Datum" to "3 parameters, ${d.direction.label}"
            rows += "Translation" to "${d.txM}, ${d.tyM}, ${d.tzM} m"
        }
        is DatumTransformDef.SevenParameter -> {
            val h = d.helmert
            rows += "Datum" to "7 parameters, ${d.direction.label}"
            // The rotation convention is shown because the same three rotation angles give
            // different results under different sign conventions.
            rows += "Rotation convention" to h.convention.label
            rows += "Translation" to "${h.txM}, ${h.tyM}, ${h.tzM} m"
            rows += "Rotation" to "${h.rxArcSec}, ${h.ryArcSec}, ${h.rzArcSec} arc-sec"
            rows += "Scale" to "${h.scalePpm} ppm"
        }
    }
    (horizontal as? HorizontalAdjustment.Translation)?.let {
        rows += "Horizontal adjustment" to "E ${it.dEasting}, N ${it.dNorthing} m"
    }
    (vertical as? VerticalAdjustment.ConstantOffset)?.let {
        rows += "Vertical adjustment" to "${it.dz} m"
    }
    return rows
}

@Composable
fun CrsImportDialog(
    state: CrsImportUi,
    existingByLowerName: Map<String, CoordinateSystemDef>,
    onImport: (CoordinateSystemDef) -> Unit,
    onAskReplace: (def: CoordinateSystemDef, existing: CoordinateSystemDef) -> Unit,
    onDismiss: () -> Unit,
) {
    when (state) {
        is CrsImportUi.Problem -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Cannot import this file") },
            text = { Text(state.reason) },
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        )
        is CrsImportUi.Preview -> {
            val incoming = state.definition
            // The lookup lowercases the incoming name, so existingByLowerName is expected to be
            // keyed by lowercased names.
            val clash = existingByLowerName[incoming.name.lowercase()]
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("Import coordinate system?") },
                text = {
                    Column(
                        Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (clash != null) {
                            // The warning only appears when a clash exists, matching the
                            // two-button layout below.
                            Text(
                                "A coordinate system named \"${incoming.name}\" already exists. " +
                                    "It will not be overwritten unless you choose to replace it.",
                                color = StatusColors.warn,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        incoming.previewLines().forEach { (k, v) -> KeyValueRow(k, v) }
                    }
                },
                confirmButton = {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // With no clash, the definition is imported as it came in, keeping its own
                        // id and name.
                        if (clash == null) {
                            TextButton(onClick = { onImport(incoming) }) { Text("Import") }
                        } else {
                            // The copy name is worked out at click time from the names of all
                            // existing definitions, so it avoids every stored name, not just the
                            // one that clashed.
                            TextButton(onClick = {
                                onImport(incoming.copy(
                                    name = uniqueCopyName(incoming.name, existingByLowerName.values.map { it.name }),
                                ))
                            }) { Text("Import as a new copy") }
                            // Nothing is imported here: both the incoming and the clashing
                            // definitions go to the caller, which decides what happens next.
                            TextButton(onClick = { onAskReplace(incoming, clash) }) { Text("Replace existing") }
                        }
                    }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            )
        }
        is CrsImportUi.ConfirmReplace -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Replace \"${state.existing.name}\"?") },
            text = {
                Text("This overwrites the existing coordinate system. Jobs that use it keep the values " +
                    "recorded at their creation, but the definition itself becomes the one being imported.")
            },
            confirmButton = {
                TextButton(onClick = { onImport(state.definition.copy(id = state.existing.id)) }) { Text("Replace") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        )
    }
}
