/*
 * Renders the offset-point form's two number inputs and a sign hint below them. Each input reads
 * and writes a MutableState that the caller owns, so the caller sees typed text at once. Errors
 * stay hidden until submitted becomes true. The hint is worked out again from the offset text on
 * every recomposition.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanmevan.app.CogoDisplay

/**
 * Fields of the offset-point form: distance along the line, offset, and a
 * hint on the sign convention that reacts to the offset value as it is typed.
 */
internal class CogoOffsetPointFields(
    private val display: CogoDisplay,
    private val station: MutableState<String>,
    private val submitted: MutableState<Boolean>,
    private val offset: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The input text is trimmed before parsing, so " 12.5 " counts as valid; an empty or
        // non-numeric entry shows the error only after submit.
        NumField(
            label = "Distance along the line",
            value = station.value,
            onValueChange = { station.value = it },
            unit = display.distanceUnit.suffix,
            error = if (submitted.value && station.value.trim().toDoubleOrNull() == null)
                "Enter a valid distance" else null,
            signed = true,
        )
        NumField(
            label = "Offset",
            value = offset.value,
            onValueChange = { offset.value = it },
            unit = display.distanceUnit.suffix,
            error = if (submitted.value && offset.value.trim().toDoubleOrNull() == null)
                "Enter a valid offset" else null,
            signed = true,
        )
        val offVal = offset.value.trim().toDoubleOrNull()
        // Text that does not parse, such as "abc", or a value of 0.0 shows the general rule. A
        // value of 2.5 reports RIGHT and -2.5 reports LEFT.
        val hint = when {
            offVal == null || offVal == 0.0 ->
                "Positive offset goes to the RIGHT of the direction start to end, negative to the LEFT."
            offVal > 0 ->
                "This offset is to the RIGHT of the direction start to end."
            else ->
                "This offset is to the LEFT of the direction start to end."
        }
        Text(hint, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary)
    }
}
