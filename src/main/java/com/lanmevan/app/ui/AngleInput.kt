/*
 * Keeps an angle's editable text in Compose state, alongside the degrees it was formatted from.
 * While the text still matches that formatting, parse returns the stored degrees, so an untouched
 * field never goes through GeoAngle.parse.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.mutableStateOf
import com.lanmevan.app.domain.coordinates.AngleAxis
import com.lanmevan.app.domain.coordinates.AngleParse
import com.lanmevan.app.domain.coordinates.GeoAngle

/** The parsed typed text is only used if it changed since it was filled in. */
class AngleInput(val axis: AngleAxis, initialDegrees: Double) {
    private var original: Double = initialDegrees
    private var originalText: String = GeoAngle.format(initialDegrees, axis)
    private val textState = mutableStateOf(originalText)
    var text: String
        get() = textState.value
        set(value) {
            textState.value = value
        }

    /**
     * Resets the stored degrees and the text together, so the new text counts as untouched.
     */
    fun set(degrees: Double) {
        original = degrees
        originalText = GeoAngle.format(degrees, axis)
        text = originalText
    }

    fun parse(): AngleParse =
        if (text == originalText) AngleParse.Ok(original) else GeoAngle.parse(text, axis)
}
