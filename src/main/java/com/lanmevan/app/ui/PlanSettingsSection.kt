/*
 * Edits a survey plan's paper, orientation and scale inside a caller's column, writing every
 * choice straight into the shared spec state. Each change replaces spec.value with a copy, so the
 * caller that owns this state sees a new value. The layout is only read, for its recommended
 * scale. customScale holds the raw text of the custom scale field and is cleared whenever a preset
 * scale chip is picked.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.lanmevan.app.domain.plan.PageOrientation
import com.lanmevan.app.domain.plan.PaperSize
import com.lanmevan.app.domain.plan.PlanSpec
import com.lanmevan.app.domain.plan.ScaleMode
import com.lanmevan.app.domain.plan.SurveyPlanLayout
import com.lanmevan.app.domain.plan.SurveyPlanLayoutEngine

@Composable
fun ColumnScope.PlanSettingsSection(
    layout: SurveyPlanLayout,
    spec: MutableState<PlanSpec>,
    customScale: MutableState<String>
) {
    // ---- Paper size ----
    Text("Paper", style = MaterialTheme.typography.labelMedium)
    Chips(PaperSize.entries, spec.value.paper, { it.label }) {
        spec.value = spec.value.copy(paper = it)
    }
    if (spec.value.paper == PaperSize.CUSTOM) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These texts are remembered locally so that partial or out-of-range input stays
            // visible while the spec keeps its last valid size. They are seeded through toInt, so
            // 210.5 shows as "210". Because remember sits inside the CUSTOM branch, leaving CUSTOM
            // and coming back reseeds the texts from the spec.
            var cw by remember { mutableStateOf(spec.value.customWidthMm.toInt().toString()) }
            var ch by remember { mutableStateOf(spec.value.customHeightMm.toInt().toString()) }
            // Only text that parses to 50 through 2000 mm reaches the spec. Typing "30" shows "30"
            // but keeps the old width, while "300" stores 300.0.
            OutlinedTextField(
                value = cw, onValueChange = {
                    cw = it; it.toDoubleOrNull()?.takeIf { w -> w in 50.0..2000.0 }?.let { w ->
                        spec.value = spec.value.copy(customWidthMm = w)
                    }
                }, label = { Text("Width (mm)") }, modifier = Modifier.weight(1f), singleLine = true
            )
            OutlinedTextField(
                value = ch, onValueChange = {
                    ch = it; it.toDoubleOrNull()?.takeIf { h -> h in 50.0..2000.0 }?.let { h ->
                        spec.value = spec.value.copy(customHeightMm = h)
                    }
                }, label = { Text("Height (mm)") }, modifier = Modifier.weight(1f), singleLine = true
            )
        }
    }

    // ---- Orientation ----
    Text("Orientation", style = MaterialTheme.typography.labelMedium)
    // The label lowercases the enum name and then capitalises its first letter.
    Chips(PageOrientation.entries, spec.value.orientation,
          { o -> o.name.lowercase().replaceFirstChar { c -> c.uppercase() } }) {
        spec.value = spec.value.copy(orientation = it)
    }

    // ---- Scale ----
    Text("Scale", style = MaterialTheme.typography.labelMedium)
    Chips(ScaleMode.entries, spec.value.scaleMode,
          { if (it == ScaleMode.AUTO) "Automatic" else "Manual" }) { mode ->
        spec.value = spec.value.copy(
            scaleMode = mode,
            manualScale = if (mode == ScaleMode.MANUAL && spec.value.scaleMode == ScaleMode.AUTO)
                layout.recommendedScale else spec.value.manualScale
        )
    }
    Text("Recommended: 1 : ${layout.recommendedScale}", fontWeight = FontWeight.Bold)

    if (spec.value.scaleMode == ScaleMode.MANUAL) {
        Chips(SurveyPlanLayoutEngine.MANUAL_SCALES, spec.value.manualScale,
              { n -> "1:$n" }) { n ->
            spec.value = spec.value.copy(manualScale = n); customScale.value = ""
        }
        OutlinedTextField(
            value = customScale.value,
            onValueChange = { v ->
                val digits = v.filter { it.isDigit() }
                customScale.value = digits
                digits.toIntOrNull()?.let { n ->
                    if (n in 10..1_000_000) spec.value = spec.value.copy(manualScale = n)
                }
            },
            label = { Text("Custom 1:N") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.width(200.dp)
        )
    }
}
