/*
 * Builds the compass stakeout screen and its beep settings card in Jetpack Compose.
 * StakeoutCompassNavigation reads the live stakeout state and the device compass. It turns the
 * target azimuth into an on-screen arrow angle using grid convergence and magnetic declination. It
 * also derives the proximity level that drives both the approach beep and the overhead picture.
 * The compass sensor and the beep driver follow the host lifecycle: both stop on pause, the sensor
 * restarts on resume and the beep state is re-evaluated then. NavigationPicture draws a pixel
 * frame computed by StakeoutVisual, and ProximitySettingsSection edits the beep settings held by
 * the view model.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.CompassSensor
import com.lanmevan.app.StakeoutLive
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.stakeout.CompassMath
import com.lanmevan.app.domain.stakeout.CompassStatus
import com.lanmevan.app.domain.stakeout.ProximityBeepDriver
import com.lanmevan.app.domain.stakeout.ProximityLevel
import com.lanmevan.app.domain.stakeout.ProximitySettings
import com.lanmevan.app.domain.stakeout.ProximityStateMachine
import com.lanmevan.app.domain.stakeout.ProximityText
import com.lanmevan.app.domain.stakeout.StakeoutCalculator
import com.lanmevan.app.domain.stakeout.StakeoutDelta
import com.lanmevan.app.domain.stakeout.StakeoutVisual
import com.lanmevan.app.nmea.PositionFreshness
import com.lanmevan.app.voice.ToneBeeper
import java.util.Locale

/**
 * Compass navigation while staking out: an arrow on the phone's own screen,
 * drawn from the device's magnetometer, pointing toward the target, together
 * with the distance readout, the approach beep and the overhead picture.
 */
@Composable
fun StakeoutCompassNavigation(
    ws: WorkspaceViewModel,
    live: StakeoutLive,
) {
    // Without a target nothing is drawn, and the early return also skips every remember and effect
    // below, so no compass or beeper is set up.
    val target = live.target ?: return
    val delta = live.delta
    val status = live.status
    // This is the per-fix reached flag; the banner and the beep use reachedConfirmed instead, and
    // this raw flag is only used below together with a live fix.
    val reached = status?.reached == true
    val guidanceReached = live.reachedConfirmed
    // Only a LIVE fix counts; any other freshness switches the proximity level off.
    val hasLiveFix = live.freshness == PositionFreshness.LIVE
    val lat = live.position?.fix?.latitude
    val lon = live.position?.fix?.longitude

    val context = LocalContext.current
    // Remembered once, so the same sensor object and its reading flow survive recompositions.
    val compass = remember { CompassSensor(context) }
    val heading by compass.reading.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, compass) {
        // addObserver replays lifecycle events up to the current state, so a screen that appears
        // while already resumed gets ON_RESUME and starts the compass at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) compass.start()
            if (event == Lifecycle.Event.ON_PAUSE) compass.stop()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Stopping here as well covers leaving the screen while still resumed, when no
            // ON_PAUSE arrives.
            compass.stop()
        }
    }

    // --- directional readout ---
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    // A new coordinate system rebuilds the transformer and, because it is a key below, the
    // convergence.
    val transformer = remember(system) { system?.let { CoordinateTransformer(it) } }
    // Rounding to three decimals of a degree limits recomputation: 52.12345, 4.56789 gives the key
    // "52.123,4.568", and every fix that rounds to it reuses the cached convergence and
    // declination. Locale.US keeps a dot as the decimal separator.
    val fixKey = if (lat != null && lon != null) "%.3f,%.3f".format(Locale.US, lat, lon) else null
    // Null when there is no active coordinate system or no position.
    val convergence = remember(transformer, fixKey) {
        if (transformer == null || lat == null || lon == null) null
        else CompassMath.convergenceDeg(transformer, lat, lon)
    }
    // Keyed only on the rounded fix, so a change in altitude or time alone does not recompute it;
    // a missing altitude is passed as 0.0 m.
    val declination = remember(fixKey) {
        if (lat == null || lon == null) null
        else CompassSensor.declinationDeg(lat, lon, live.position?.fix?.altitudeMeters ?: 0.0, System.currentTimeMillis())
    }
    val mh = heading.magneticHeadingDeg
    // All four inputs are needed; if any is missing the arrow is null, and the compass section
    // below explains which case applies.
    val arrow = if (delta == null || convergence == null || declination == null || mh == null) null
    else CompassMath.arrowAngle(delta.azimuthDeg, convergence, mh, declination)
    // True heading needs only the magnetic reading and the declination, so it can exist without a
    // coordinate system.
    val trueHeading = if (mh == null || declination == null) null
    else CompassMath.trueHeading(mh, declination)

    // --- proximity ladder drives the beep ---
    // The beep and the picture both use this same level.
    val proximity by ws.proximitySettings.collectAsStateWithLifecycle()
    // This scope is cancelled when the composable leaves, which ends any coroutine the driver
    // started in it.
    val scope = rememberCoroutineScope()
    val beeper = remember { ToneBeeper(60) }
    // The driver only reaches the beeper through this callback; both are remembered for the whole
    // life of the composable.
    val beepDriver = remember { ProximityBeepDriver(scope, { beeper.beep() }) }
    // The previous level is kept per target, so a new target does not inherit
    // the previous target's reading.
    val targetId = target.id
    val lastLevel = remember(targetId) { mutableStateOf<ProximityLevel?>(null) }
    // With no live fix the level is null. Otherwise the state machine gets the horizontal distance
    // (possibly null), the confirmed-reached flag, the settings and the previous level from
    // lastLevel.
    val level = if (!hasLiveFix) null
    else ProximityStateMachine.level(delta?.horizontalM, guidanceReached, proximity, lastLevel.value)

    // Bumped on RESUME so the beep state re-evaluates even when level and
    // enabled flag are unchanged since before the app was backgrounded.
    val resumeGen = remember { mutableStateOf(0) }
    val proxLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(proxLifecycle) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) beepDriver.stop()
            if (event == Lifecycle.Event.ON_RESUME) resumeGen.value = resumeGen.value + 1
        }
        proxLifecycle.addObserver(obs)
        onDispose { proxLifecycle.removeObserver(obs) }
    }

    // Reruns whenever the level, the enabled flag, the target or the resume count changes. Writing
    // lastLevel causes a recomposition that computes level against the new previous value; if the
    // result is unchanged, the keys stay the same and the effect does not run again.
    LaunchedEffect(level, proximity.enabled, target.id, resumeGen.value) {
        // Record this level as the previous one, then hand it to the driver.
        lastLevel.value = level
        // level == null means there is no live fix.
        beepDriver.update(level, proximity.enabled)
    }
    // Disposed whenever the target id changes, so the old target's beeping is stopped; leaving the
    // screen also triggers it.
    DisposableEffect(target.id) { onDispose { beepDriver.stop() } }
    // Runs only when the whole composable leaves. The driver is stopped first, and then the beeper
    // it calls is released.
    DisposableEffect(Unit) {
        onDispose {
            beepDriver.stop()
            beeper.release()
        }
    }

    // On-point banner, shown above everything else once the point is confirmed reached.
    if (guidanceReached) {
        // The distance falls back to 0.000 m when there is no delta, and the offset line is then
        // left out.
        Column(
            Modifier
                .fillMaxWidth()
                .background(StatusColors.good, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("✓ POINT REACHED", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("ON THE POINT", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Target: " + target.name, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Distance: %.3f m".format(Locale.US, delta?.horizontalM ?: 0.0),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            // %+.3f always prints a sign, so dE 0.0123 reads "+0.012".
            if (delta != null) Text(
                "Offset  dE %+.3f  dN %+.3f".format(Locale.US, delta.deltaE, delta.deltaN),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Read from the active tolerance flow; it sizes the red reached ring and fills the picture
    // caption.
    val horizontalToleranceM = ws.stakeout.activeTolerance.collectAsStateWithLifecycle().value.horizontalToleranceM
    // The overhead picture goes above the compass section when at the target,
    // below it when still far.
    val visualMode = StakeoutVisual.modeFor(level)
    // NavigationPicture derives the same mode from level, so its title matches the placement
    // chosen here and at the FAR branch below.
    if (visualMode == StakeoutVisual.Mode.TARGET) {
        NavigationPicture(
            target.name, delta, level,
            proximity.thresholdsM, horizontalToleranceM,
            trueHeading,
        )
    }

    SectionCard("Compass navigation") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // With no delta the box stays empty; with a delta but no arrow, it says whether the
            // compass is unavailable or still pending.
            Box(Modifier.size(150.dp), contentAlignment = Alignment.Center) {
                // On-point confirmation is the banner above; the arrow reads as settled.
                if (arrow != null) DirectionArrow(arrow, reached = guidanceReached)
                else if (delta != null) Text(
                    if (heading.status == CompassStatus.UNAVAILABLE) "Compass\nunavailable" else "Waiting for\ncompass",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Horizontal distance only, shown to the millimetre, or a dash without a delta.
                Text(
                    if (delta != null) "%.3f m".format(Locale.US, delta.horizontalM) else "-",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("TO TARGET", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                // The turn hint comes from the same arrow angle, so it disappears whenever the
                // arrow does.
                Text(arrow?.let(CompassMath::turnText) ?: "-", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The raw reached flag counts only with a live fix, so a stale position cannot
                // report the point as reached.
                ProximityText.guidance(level, reached && hasLiveFix, guidanceReached)?.let {
                    Text(
                        it,
                        color = if (guidanceReached) StatusColors.good else StatusColors.warn,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        KeyValueRow("Target azimuth", delta?.let { StakeoutCalculator.formatDms(it.azimuthDeg) } ?: "-")
        KeyValueRow("Heading", trueHeading?.let { "%.1f° (true)".format(Locale.US, it) } ?: "-")

        // Honest compass state, plainly worded.
        val (statusText, statusColor) = when (heading.status) {
            // Each CompassStatus constant needs a branch, because this when is used as a value
            // without an else. Only GOOD gets the good colour, and UNAVAILABLE gets the idle
            // colour.
            CompassStatus.GOOD -> "● Good" to StatusColors.good
            CompassStatus.FAIR -> "● Fair" to StatusColors.warn
            CompassStatus.LOW -> "⚠ Compass accuracy low" to StatusColors.warn
            CompassStatus.INTERFERENCE -> "⚠ Magnetic interference" to StatusColors.warn
            CompassStatus.UNAVAILABLE -> "Compass unavailable" to StatusColors.idle
        }
        KeyValueRow("Compass", statusText)
        Text(statusText, color = statusColor, style = MaterialTheme.typography.labelSmall)

        // The calibration hint follows its own flag from the sensor reading, not the status above.
        if (heading.calibrate) Text(
            "Compass accuracy low. Move your phone in a figure-8 motion to " +
                "calibrate the compass.",
            color = StatusColors.warn,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown in addition to the status line, only for the interference status.
        if (heading.status == CompassStatus.INTERFERENCE) Text(
            "Strong magnetic disturbance near the phone: the arrow may be wrong " +
                "until you move away from it. The distance, dE, dN and azimuth " +
                "below are unaffected.",
            color = StatusColors.warn,
            style = MaterialTheme.typography.bodySmall,
        )
        // Why there is no arrow even though there's a fix and a compass.
        if (arrow == null && delta != null && heading.status != CompassStatus.UNAVAILABLE &&
            (convergence == null || declination == null)
        ) Text(
            "North reference for the arrow is not available yet.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Always shown, whatever the compass state.
        Text(
            "A walking aid only. The numbers below, from the GNSS position, " +
                "are the reference.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (visualMode == StakeoutVisual.Mode.FAR) {
        NavigationPicture(
            target.name, delta, level,
            proximity.thresholdsM, horizontalToleranceM,
            trueHeading,
        )
    }
}

/**
 * Overhead picture of rover and target in a fixed 300 dp box: north up when
 * far, centred on the target with labelled distance rings when close.
 */
@Composable
fun NavigationPicture(
    targetName: String,
    delta: StakeoutDelta?,
    level: ProximityLevel?,
    thresholds: List<Double>,
    toleranceM: Double,
    trueHeadingDeg: Double?,
) {
    val measurer = rememberTextMeasurer()
    val pictureGreen = Color(0xFF2E7D32)
    val pictureRing = Color(0xFF66BB6A)
    val pictureBlue = Color(0xFF1E88E5)
    val pictureRed = Color(0xFFD32F2F)
    val pictureInk = Color(0xFF1B1B1B)
    // The mode is recomputed from level so the card title and caption agree with the frame drawn
    // below.
    val pictureMode = StakeoutVisual.modeFor(level)
    SectionCard(if (pictureMode == StakeoutVisual.Mode.FAR) "Navigation - far" else "Navigation - at the target") {
        val pictureBorder = MaterialTheme.colorScheme.outlineVariant
        Box(
            Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .border(1.dp, pictureBorder, RoundedCornerShape(8.dp))
                .testTag("stakeoutNavigationPicture"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without an offset there is nothing to place, so only the waiting text is shown.
            if (delta == null) {
                Text("Waiting for a live position", modifier = Modifier.align(Alignment.Center), color = pictureInk)
            } else {
                Canvas(Modifier.fillMaxSize()) {
                    // The frame maps the east/north offset, level, ring distances and tolerance
                    // into pixel positions for this canvas size. Everything below draws from it,
                    // so the rover, the target and the rings share one scale.
                    val frame = StakeoutVisual.frame(
                        delta.deltaE, delta.deltaN, level, thresholds, toleranceM,
                        size.width.toDouble(), size.height.toDouble(),
                    )
                    val tgtX = frame.targetX.toFloat()
                    val tgtY = frame.targetY.toFloat()
                    val rovX = frame.roverX.toFloat()
                    val rovY = frame.roverY.toFloat()
                    val target = Offset(tgtX, tgtY)
                    val rover = Offset(rovX, rovY)

                    if (frame.mode == StakeoutVisual.Mode.TARGET) {
                        // A cross-hair through the target, edge to edge, drawn only in the
                        // close-up mode.
                        drawLine(pictureRing, Offset(0f, tgtY), Offset(size.width, tgtY), 2 * density)
                        drawLine(pictureRing, Offset(tgtX, 0f), Offset(tgtX, size.height), 2 * density)
                        for (ring in frame.rings) {
                            val pixel = ring.radiusPx.toFloat()
                            // The tolerance ring is drawn at least 11 dp wide in radius, so at
                            // density 2.75 a 3 px ring becomes 30.25 px. Distance rings keep their
                            // true radius.
                            val ringPixel = maxOf(pixel, if (ring.isTolerance) 11f * density else 0f)
                            val ringColor = if (ring.isTolerance) pictureRed else pictureRing
                            drawCircle(
                                color = ringColor,
                                radius = ringPixel,
                                center = target,
                                style = Stroke(width = (if (ring.isTolerance) 2 else 3) * density),
                            )
                            if (!ring.isTolerance) {
                                // Label every distance ring with its real distance.
                                val tag = measurer.measure(fmtM(ring.metres), TextStyle(color = pictureGreen, fontSize = 11.sp))
                                // Using 0.72 of the radius places the label near the ring's
                                // upper-right 45° point (cos 45° ≈ 0.71). For a 100 px ring, the
                                // label's bottom-left corner sits 72 px plus 2 dp right of the
                                // target and 72 px above it.
                                val k = ringPixel * 0.72f
                                drawText(tag, topLeft = Offset(tgtX + k + 2 * density, tgtY - k - tag.size.height))
                            }
                        }
                    }

                    // The rover-to-target line is drawn before the markers, so they sit on top of
                    // it.
                    drawLine(pictureInk, rover, target, 3 * density)
                    drawCircle(pictureGreen, radius = 7 * density, center = target)
                    // Red flag on the target.
                    val len = 34 * density
                    drawLine(pictureRed, target, Offset(tgtX, tgtY - len), 3 * density)
                    // A pennant runs from the pole top out to 22 dp right and back to the pole 14
                    // dp up, with a notch pulled in to 8 dp.
                    val head = Path().apply {
                        moveTo(tgtX, tgtY - len)
                        lineTo(tgtX + 22 * density, tgtY - 27 * density)
                        lineTo(tgtX + 8 * density, tgtY - 22 * density)
                        lineTo(tgtX + 20 * density, tgtY - 14 * density)
                        lineTo(tgtX, tgtY - 14 * density)
                        close()
                    }
                    drawPath(head, pictureRed)

                    // Target name, shortened, placed left of the target when it would run off the right edge.
                    val pointName = measurer.measure(
                        StakeoutVisual.shortName(targetName),
                        TextStyle(color = pictureInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // Example at density 2 on a 1000 px canvas: a target at x 900 with a 150 px
                    // label gives 900 + 24 + 150 = 1074, which is not below 1000, so the label
                    // starts at 900 − 24 − 150 = 726.
                    val labelX = if (tgtX + 12 * density + pointName.size.width < size.width) {
                        tgtX + 12 * density
                    } else {
                        tgtX - 12 * density - pointName.size.width
                    }
                    drawText(pointName, topLeft = Offset(labelX, tgtY + 6 * density))

                    // The rover: a cross at the target scale, a dot when far,
                    // plus a heading tick when the true heading is known.
                    if (frame.mode == StakeoutVisual.Mode.TARGET) {
                        drawLine(pictureBlue, Offset(rovX - 12 * density, rovY), Offset(rovX + 12 * density, rovY), 4 * density)
                        drawLine(pictureBlue, Offset(rovX, rovY - 12 * density), Offset(rovX, rovY + 12 * density), 4 * density)
                    } else {
                        // When far, a translucent 13 dp halo is drawn behind an 8 dp solid dot.
                        drawCircle(pictureBlue.copy(alpha = 0.35f), radius = 13 * density, center = rover)
                        drawCircle(pictureBlue, radius = 8 * density, center = rover)
                    }
                    // rotate turns clockwise about the rover, so 0° leaves the tick pointing
                    // straight up and 90° points it to the right.
                    trueHeadingDeg?.let { hdg ->
                        rotate(hdg.toFloat(), pivot = rover) {
                            drawPath(
                                Path().apply {
                                    moveTo(rovX, rovY - 24 * density)
                                    lineTo(rovX - 7 * density, rovY - 13 * density)
                                    lineTo(rovX + 7 * density, rovY - 13 * density)
                                    close()
                                },
                                color = pictureBlue,
                            )
                        }
                    }

                    // North marker.
                    val north = measurer.measure("N ↑", TextStyle(color = pictureInk, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                    // Placed in the top-right corner, 8 dp from the right edge and 6 dp from the
                    // top.
                    drawText(north, topLeft = Offset(size.width - north.size.width - 8 * density, 6 * density))
                }
            }
        }
        // The close-up caption embeds the same tolerance value that sizes the red ring.
        Text(
            if (pictureMode == StakeoutVisual.Mode.FAR) {
                "North up. Blue: you. Red flag: the target. The numbers below are the reference."
            } else {
                "Target fixed at the centre, you move around it. Each green ring is " +
                    "labelled with its real distance; the red ring is the " +
                    "${fmtM(toleranceM)} reached tolerance (drawn larger when very small)."
            },
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Format a metre value for an on-screen label. Whole metres drop the
 * decimals so the rings read "5 m" instead of "5.000 m"; other values keep
 * three decimal places.
 */
private fun fmtM(m: Double): String =
    if (m >= 1.0 && m % 1.0 == 0.0) "${m.toInt()} m" else "%.3f m".format(Locale.US, m)

/**
 * Draws a notched arrowhead pointing up and rotates it clockwise by angleDeg about the canvas
 * centre. It is green when reached and in the theme's primary colour otherwise.
 */
@Composable
private fun DirectionArrow(angleDeg: Double, reached: Boolean, dimmed: Boolean = false) {
    // `dimmed` keeps the angle but fades the colour.
    val argb = when {
        reached && dimmed -> StatusColors.good.copy(alpha = 0.30f)
        reached -> StatusColors.good
        dimmed -> MaterialTheme.colorScheme.primary.copy(alpha = 0.30f)
        else -> MaterialTheme.colorScheme.primary
    }
    Canvas(Modifier.size(140.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // The radius is 92% of half the smaller side: a 140 dp canvas at density 2 is 280 px, so r
        // = 128.8 px.
        val r = size.minDimension / 2f * 0.92f
        rotate(degrees = angleDeg.toFloat(), pivot = c) {
            val head = Path().apply {
                moveTo(c.x, c.y - r)                       // tip, pointing up -> rotated to the bearing
                lineTo(c.x + r * 0.62f, c.y + r * 0.72f)
                // The back point sits 0.34 r below the centre, between the two wing tips at 0.72
                // r, which cuts the notch into the tail.
                lineTo(c.x, c.y + r * 0.34f)
                lineTo(c.x - r * 0.62f, c.y + r * 0.72f)
                close()
            }
            drawPath(head, color = argb)
        }
    }
}

// --------- Proximity-beep settings ----------

/**
 * Toggle the approach beep and edit its ring distances. Saving is possible
 * only when the distances parse and differ from the current settings.
 */
@Composable
fun ProximitySettingsSection(ws: WorkspaceViewModel) {
    val settings by ws.proximitySettings.collectAsStateWithLifecycle()
    // Keyed on the stored settings, so any new emission, including the one after Save, discards
    // unsaved edits and reloads the switch and the text.
    var enabled by remember(settings) { mutableStateOf(settings.enabled) }
    var thresholds by remember(settings) {
        mutableStateOf(ProximitySettings.formatThresholds(settings.thresholdsM))
    }
    // Parsed on every recomposition; null marks the text as invalid, which flags the field and
    // disables Save.
    val parsed = ProximitySettings.parseThresholds(thresholds)

    SectionCard("Proximity beep") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Beep as you approach the target", modifier = Modifier.weight(1f))
            Switch(checked = enabled, onCheckedChange = { enabled = it })
        }
        OutlinedTextField(
            thresholds,
            { thresholds = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Beep distances (m)") },
            supportingText = {
                if (parsed == null) Text("Enter distances in metres, separated by commas")
            },
            isError = parsed == null,
            singleLine = true,
        )
        // The edited values are compared with the stored ones by value, so typing back the stored
        // distances leaves Save disabled.
        val dirty = parsed != null && (enabled != settings.enabled || parsed != settings.thresholdsM)
        OutlinedButton(
            onClick = {
                if (parsed != null) {
                    // The null check is repeated because the click lambda sees the nullable parsed
                    // value. After saving, the new settings flow value resets the edit fields
                    // through the remember keys above.
                    ws.setProximitySettings(ProximitySettings(enabled, parsed))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = dirty,
        ) {
            Text("Save")
        }
    }
}
