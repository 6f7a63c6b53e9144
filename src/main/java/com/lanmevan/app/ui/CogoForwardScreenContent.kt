/*
 * Draws the forward computation's inputs: azimuth, distance and an optional height difference.
 * Each is bound to a caller-owned MutableState string, and validation messages appear only once
 * submitted is true.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanmevan.app.CogoDisplay

/** Body of [CogoForwardScreen]. */
internal class CogoForwardScreenContent(
    private val display: CogoDisplay,
    private val azimuth: MutableState<String>,
    private val submitted: MutableState<Boolean>,
    private val distance: MutableState<String>,
    private val deltaZ: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AngleField("Azimuth", azimuth.value, { azimuth.value = it }, display.angleFormat, submitted.value)
        NumField(label = "Distance", value = distance.value, onValueChange = { distance.value = it },
            unit = display.distanceUnit.suffix,
            error = if (submitted.value && distance.value.trim().toDoubleOrNull() == null) "Enter a valid distance" else null)
        // This field gets no error, so a blank height difference is accepted. signed allows
        // negative values, and the unit stays metres whatever the display unit is.
        NumField(label = "Height difference (optional)", value = deltaZ.value, onValueChange = { deltaZ.value = it },
            unit = "m", signed = true)
    }
}
