/*
 * Builds the base or rover setup screen from live receiver state in one view model and project
 * points plus instrument height in another, all collected as lifecycle-aware state. Local
 * remembered state holds the chosen role, the base position source, the picked point, the
 * current-position confirmation and the averaging run. Every recomposition derives a base
 * coordinate or a rover config from that state, runs it through the validation rules and lists the
 * resulting messages. The helper composables below render the radio rows, label/value diagnostic
 * lines and a full-width button.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.domain.baserover.BaseConfig
import com.lanmevan.app.domain.baserover.BaseCoordinate
import com.lanmevan.app.domain.baserover.BasePositionSource
import com.lanmevan.app.domain.baserover.BaseRoverValidation
import com.lanmevan.app.domain.baserover.BaseStatus
import com.lanmevan.app.domain.baserover.CorrectionSource
import com.lanmevan.app.domain.baserover.CorrectionSourceRules
import com.lanmevan.app.domain.baserover.PositionAverager
import com.lanmevan.app.domain.baserover.RadioCapabilities
import com.lanmevan.app.domain.baserover.RadioSettings
import com.lanmevan.app.domain.baserover.Role
import com.lanmevan.app.domain.baserover.RoverConfig
import com.lanmevan.app.domain.baserover.RoverStatuses
import com.lanmevan.app.domain.survey.InstrumentHeights
import com.lanmevan.app.domain.survey.toSolution
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ui.design.CoordinateCard
import com.lanmevan.app.ui.design.ErrorBanner
import com.lanmevan.app.ui.design.SectionHeader
import com.lanmevan.app.ui.design.SolutionBadge

import java.util.Locale

/**
 * The Base / Rover screen.
 *
 * Configures the receiver either as a base on the internal UHF radio or as a
 * rover fed by NTRIP/CORS or the internal UHF radio. The base position comes
 * from a known point, the current fix (after explicit confirmation) or an
 * average of live fixes. Validation errors, status and radio diagnostics are
 * shown; the start actions are disabled.
 */
@Composable
fun BaseRoverScreen(
    engine: SurveyViewModel,
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onOpenCors: () -> Unit,
) {
    // Receiver-side streams; each new fix recomposes the screen and restarts the averaging effect
    // below.
    val connection by engine.bluetoothState.collectAsStateWithLifecycle()
    val target by engine.bluetoothTarget.collectAsStateWithLifecycle()
    val fix by engine.latestFix.collectAsStateWithLifecycle()
    val ntripState by engine.ntripState.collectAsStateWithLifecycle()

    val points by ws.points.collectAsStateWithLifecycle()
    val instrumentHeight by ws.instrumentHeight.collectAsStateWithLifecycle()

    // Only a Connected state counts; any other connection state leaves the receiver name null, so
    // it shows as "not connected".
    val connected = connection is ConnectionState.Connected
    // Falls back to the device address when the target has no name.
    val receiverName = if (connected) target?.let { it.name ?: it.address } else null

    // Radio capabilities are not read from the receiver.
    val capabilities = RadioCapabilities.UNKNOWN

    // The screen opens in rover mode; role lives only in this composition, so leaving the screen
    // resets it.
    var role by remember { mutableStateOf(Role.ROVER) }

    var positionSource by remember { mutableStateOf(BasePositionSource.KNOWN_POINT) }
    var pickedPointId by remember { mutableStateOf<Long?>(null) }
    // Set only by the dialog's confirm button and never cleared here, so after one confirmation,
    // choosing CURRENT_POSITION again does not ask again.
    var currentPositionConfirmed by remember { mutableStateOf(false) }
    // Drives the AlertDialog at the end of this function.
    var askingCurrentPosition by remember { mutableStateOf(false) }

    // Keyed on the workspace height, so a change there replaces any text the user typed, e.g. 1.8
    // becomes "1.800".
    var heightText by remember(instrumentHeight.effectiveM) {
        mutableStateOf(String.format(Locale.US, "%.3f", instrumentHeight.effectiveM))
    }

    // Kept across recompositions so samples accumulate; only the Clear button empties it.
    val averager = remember { PositionAverager() }
    var averaging by remember { mutableStateOf(false) }
    // Latest averager result, refreshed after every accepted sample and shown in the AVERAGE
    // section.
    var averaged by remember { mutableStateOf<BaseCoordinate?>(null) }

    var roverSource by remember { mutableStateOf(CorrectionSource.NTRIP) }

    // Not remembered: a fresh instance with constructor defaults is made on every recomposition,
    // and the radio section, both configs and the diagnostics all read this same instance.
    val radioSettings = RadioSettings()

    // Feed the averager from the live fix while averaging is running.
    LaunchedEffect(fix) {
        if (!averaging) return@LaunchedEffect
        val f = fix ?: return@LaunchedEffect
        val lat = f.latitude
        val lon = f.longitude
        val h = f.altitudeMeters
        // A fix missing latitude, longitude or altitude is dropped instead of being averaged as a
        // partial sample.
        if (lat != null && lon != null && h != null) {
            // Height is altitude plus geoid separation, e.g. 120.0 + 35.5 = 155.5 m; a missing
            // separation counts as 0. The timestamp is the device clock at receipt.
            averager.add(
                lat = lat,
                lon = lon,
                h = h + (f.geoidSeparationMeters ?: 0.0),
                timeMs = System.currentTimeMillis(),
                solution = f.fixQuality.toSolution(),
            )
            averaged = averager.result()
        }
    }

    SubScreen(title = "Base / Rover", onBack = onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per Role entry, labelled with the enum name.
            Role.entries.forEach { r ->
                FilterChip(
                    selected = role == r,
                    onClick = { role = r },
                    label = { Text(r.name) },
                )
            }
        }

        // The start actions below stay disabled.
        ErrorBanner(
            "Starting a base or UHF rover from GEO3NEX is not available yet: the " +
                "i50 commands are awaiting verification from captured LandStar traffic.",
        )

        if (role == Role.BASE) {
            // =============================== BASE ===============================
            SectionHeader("Base configuration")

            Text("Receiver: ${receiverName ?: "not connected"}")
            Text("Mode: Internal UHF")
            Text(
                "The base coordinate's quality determines the rover's absolute accuracy.",
                color = StatusColors.warn,
                style = MaterialTheme.typography.bodySmall,
            )

            Text("Base position", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip takes the new source at once; if the current position has not been
                // confirmed, the dialog opens, and cancelling it moves the selection back to
                // KNOWN_POINT.
                BasePositionSource.entries.forEach { s ->
                    FilterChip(
                        selected = positionSource == s,
                        onClick = {
                            positionSource = s
                            if (s == BasePositionSource.CURRENT_POSITION && !currentPositionConfirmed) {
                                askingCurrentPosition = true
                            }
                        },
                        label = { Text(s.name) },
                    )
                }
            }

            // Recomputed on each recomposition from the selected source; it stays null whenever
            // that source has no usable position.
            var baseCandidate: BaseCoordinate? = null
            when (positionSource) {
                BasePositionSource.KNOWN_POINT -> {
                    // A picked id that is no longer among the points finds nothing, so both the
                    // dropdown selection and the candidate become null.
                    val chosen = points.firstOrNull { it.id == pickedPointId }
                    DropdownField(
                        label = "Known point",
                        options = points,
                        selected = chosen,
                        optionLabel = { it?.name ?: "" },
                        onSelect = { pickedPointId = it?.id },
                    )
                    val projectPoint = points.firstOrNull { it.id == pickedPointId }
                    baseCandidate = projectPoint?.let {
                        // Carries both the raw geodetic values and the projected E/N/elevation, so
                        // the card can show both.
                        BaseCoordinate(
                            source = BasePositionSource.KNOWN_POINT,
                            latitude = it.rawLatitude,
                            longitude = it.rawLongitude,
                            ellipsoidalHeightM = it.rawEllipsoidalHeight,
                            pointName = it.name,
                            easting = it.projectX,
                            northing = it.projectY,
                            elevation = it.projectElevation,
                        )
                    }
                }
                BasePositionSource.CURRENT_POSITION -> {
                    // Uses the same height rule as the averager; if any of the three values is
                    // missing, there is no candidate.
                    baseCandidate = fix?.let { f ->
                        val lat = f.latitude
                        val lon = f.longitude
                        val h = f.altitudeMeters
                        if (lat != null && lon != null && h != null) {
                            BaseCoordinate(
                                source = BasePositionSource.CURRENT_POSITION,
                                latitude = lat,
                                longitude = lon,
                                ellipsoidalHeightM = h + (f.geoidSeparationMeters ?: 0.0),
                                solution = f.fixQuality.toSolution(),
                            )
                        } else {
                            null
                        }
                    }
                }
                BasePositionSource.AVERAGE -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Toggles sampling; the button is enabled only while connected. Stopping
                        // keeps the last result.
                        OutlinedButton(
                            onClick = { averaging = !averaging },
                            enabled = connected,
                        ) { Text(if (averaging) "Stop" else "Start") }
                        // Resets the samples, the shown result and the running flag together, so
                        // the next Start begins from zero samples.
                        OutlinedButton(onClick = {
                            averager.clear()
                            averaged = null
                            averaging = false
                        }) { Text("Clear") }
                    }
                    averaged?.let { a ->
                        Text("Samples: ${a.samples}   Duration: ${"%.0f".format(Locale.US, a.durationSec)} s")
                        Text(
                            "Stability (1σ): horizontal ${fmtM(a.horizontalSigmaM)}, " +
                                "vertical ${fmtM(a.verticalSigmaM)}",
                        )
                        // Shown only when the averager reports a solution.
                        a.solution?.let { Text("Worst solution in the average: ${it.label}") }
                    }
                    // The average becomes the candidate even while sampling is still running.
                    baseCandidate = averaged
                }
            }

            // listOfNotNull drops the projected rows, so current and averaged positions show only
            // Lat, Lon and ellipsoidal height.
            baseCandidate?.let { c ->
                CoordinateCard(
                    modifier = Modifier.testTag("baseCoordinate"),
                    rows = listOfNotNull(
                        c.pointName?.let { "Point" to it },
                        c.easting?.let { "E" to "%.3f".format(Locale.US, it) },
                        c.northing?.let { "N" to "%.3f".format(Locale.US, it) },
                        c.elevation?.let { "H" to "%.3f".format(Locale.US, it) },
                        "Lat" to "%.9f".format(Locale.US, c.latitude),
                        "Lon" to "%.9f".format(Locale.US, c.longitude),
                        "Ell. h" to "%.3f m".format(Locale.US, c.ellipsoidalHeightM),
                    ),
                )
            }

            // Free text; it is converted only when the base config is built below.
            NumField(
                label = "Antenna height",
                value = heightText,
                onValueChange = { heightText = it },
                unit = "m",
            )
            Text(
                "Vertical height, as used for survey points.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )

            RadioSection(radioSettings, capabilities)

            // Rebuilt from the current inputs on every recomposition, so the error list always
            // matches what is on screen.
            val baseConfig = BaseConfig(
                receiverName = receiverName,
                coordinate = baseCandidate,
                antennaHeightM = InstrumentHeights.parse(heightText),
                radio = radioSettings,
            )
            // The confirmation flag is passed on so the rules can treat an unconfirmed current
            // position differently.
            val baseErrors = BaseRoverValidation.baseErrors(
                c = baseConfig,
                caps = capabilities,
                currentAcknowledged = currentPositionConfirmed,
            )
            baseErrors.forEach { msg ->
                Text("• $msg", color = StatusColors.bad, style = MaterialTheme.typography.bodySmall)
            }

            SectionHeader("Base status")
            // Only two states are reachable here: disconnected or not configured.
            val status = if (!connected) BaseStatus.DISCONNECTED else BaseStatus.NOT_CONFIGURED
            SolutionBadge(status.label, status.level, Modifier.testTag("baseStatus"))
            // Always disabled, with an empty action.
            PrimaryButton("START BASE", enabled = false, onClick = {})
        } else {
            // =============================== ROVER ===============================
            SectionHeader("Rover configuration")

            Text("Receiver: ${receiverName ?: "not connected"}")

            // Any link state other than Disconnected counts as connected here.
            val ntripConnected = ntripState !is NtripLinkState.Disconnected
            Text("Correction source", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CorrectionSource.entries.forEach { src ->
                    FilterChip(
                        selected = roverSource == src,
                        onClick = {
                            if (CorrectionSourceRules.canSelect(src, ntripConnected)) {
                                roverSource = src
                            }
                        },
                        label = { Text(src.name) },
                    )
                }
            }
            if (ntripConnected) {
                Text(
                    "Disconnect NTRIP/CORS before using the internal UHF radio: only one " +
                        "correction source may feed the rover.",
                    color = StatusColors.warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The NTRIP branch only links to the CORS screen; configuration happens there.
            if (roverSource == CorrectionSource.NTRIP) {
                TextButton(onClick = onOpenCors) { Text("NTRIP / CORS  →") }
            } else {
                RadioSection(radioSettings, capabilities)
                val roverConfig = RoverConfig(
                    receiverName = receiverName,
                    source = roverSource,
                    radio = radioSettings,
                )
                // No base config is passed, so these are rover-only checks.
                BaseRoverValidation.roverErrors(roverConfig, capabilities, base = null).forEach { msg ->
                    Text("• $msg", color = StatusColors.bad, style = MaterialTheme.typography.bodySmall)
                }
                PrimaryButton("START ROVER (UHF)", enabled = false, onClick = {})
            }

            SectionHeader("Rover status")
            val solution = fix?.fixQuality?.let { q -> fix?.let { q.toSolution() } }
            val ageSec = fix?.ageOfDiffCorrSeconds
            // The rover counts as configured only when NTRIP is both selected and linked; UHF
            // never counts as configured here.
            val corrIsNtrip = roverSource == CorrectionSource.NTRIP && ntripConnected
            val roverStatus = RoverStatuses.of(
                connected = connected,
                configured = corrIsNtrip,
                solution = solution,
                ageSec = ageSec,
                correctionsSeen = ageSec != null,
            )
            SolutionBadge(roverStatus.label, roverStatus.level, Modifier.testTag("roverStatus"))
        }

        SectionHeader("Radio diagnostics")
        DiagRow("Radio", if (capabilities.known) "Connected" else "Not read from receiver")
        // Turns the enum name into title case, e.g. BASE becomes "Base".
        DiagRow("Mode", role.name.lowercase().replaceFirstChar { it.uppercase() })
        DiagRow("Channel", radioSettings.channel?.number?.toString() ?: "—")
        // Four decimals, e.g. 438.125 shows as "438.1250 MHz"; with no channel, a dash is shown.
        DiagRow("Frequency", radioSettings.channel?.let { "%.4f MHz".format(Locale.US, it.frequencyMHz) } ?: "—")
        DiagRow("Protocol", radioSettings.protocol?.label ?: "—")
        DiagRow("Correction", radioSettings.format?.label ?: "—")
        DiagRow("Correction age", fix?.ageOfDiffCorrSeconds?.let { "%.1f s".format(Locale.US, it) } ?: "—")
        DiagRow("Base station ID", fix?.diffReferenceStationId ?: "—")
        DiagRow("RTK solution", fix?.fixQuality?.toSolution()?.label ?: "—")
    }

    // Placed outside SubScreen so it overlays the whole screen. Dismissing it and cancelling it
    // both fall back to KNOWN_POINT, so CURRENT_POSITION stays selected only after confirmation.
    if (askingCurrentPosition) {
        AlertDialog(
            onDismissRequest = {
                askingCurrentPosition = false
                positionSource = BasePositionSource.KNOWN_POINT
            },
            confirmButton = {
                TextButton(onClick = {
                    currentPositionConfirmed = true
                    askingCurrentPosition = false
                }) { Text("MY ANTENNA IS AT THIS POSITION") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askingCurrentPosition = false
                    positionSource = BasePositionSource.KNOWN_POINT
                }) { Text("CANCEL") }
            },
            title = { Text("Use the current position as the base?") },
            text = {
                Text(
                    "The base is taken from the live fix. It is not adjusted to a known " +
                        "survey point, so this is only the right choice when you are " +
                        "deliberately locating a base rather than re-occupying one.",
                )
            },
        )
    }
}

/**
 * Shows the radio rows shared by the base and UHF rover forms; when the capabilities are unknown,
 * an explanatory note comes first. Each value that is not set in the given settings is shown as a
 * dash.
 */
@Composable
private fun RadioSection(
    settings: RadioSettings,
    capabilities: RadioCapabilities,
) {
    SectionHeader("Radio")
    if (!capabilities.known) {
        Text(
            "Protocol, channel, frequency, correction format and power are read from " +
                "the receiver, never guessed. They are not available until the i50 " +
                "radio query is verified.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    DiagRow("Radio", "Internal UHF")
    DiagRow("Protocol", settings.protocol?.label ?: "—")
    DiagRow("Channel", settings.channel?.number?.toString() ?: "—")
    DiagRow("Correction", settings.format?.label ?: "—")
}

/**
 * Draws one full-width row with a muted label on the left and its value pushed to the right edge.
 */
@Composable
private fun DiagRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.secondary)
        Text(value)
    }
}

/**
 * Draws a full-width button; an optional 18 dp icon sits 8 dp before the text, and the enabled
 * flag is passed straight to the button.
 */
@Composable
internal fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: ImageVector? = null) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/**
 * Formats metres to three decimals, e.g. 0.0123 becomes "0.012 m"; null becomes a dash.
 */
private fun fmtM(v: Double?): String = v?.let { "%.3f m".format(Locale.US, it) } ?: "—"
