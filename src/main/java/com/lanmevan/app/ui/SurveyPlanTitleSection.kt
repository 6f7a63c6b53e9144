/*
 * Lays out the editable title-block entries and area-unit choice for a plan inside a column. Every
 * change callback replaces the shared PlanSpec state with a copy that differs in one property, so
 * whoever owns that state sees each edit. The coordinate-system state is read only for the origin
 * placeholder.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.plan.AreaUnit
import com.lanmevan.app.domain.plan.PlanSpec

@Composable
internal fun ColumnScope.SurveyPlanTitleSection(
    spec: MutableState<PlanSpec>,
    system: State<CoordinateSystemDef?>,
) {
    Field("Plan title", spec.value.heading,
        onValueChange = { spec.value = spec.value.copy(heading = it) })
    Field("Second line", spec.value.saidToBelongTo,
        onValueChange = { spec.value = spec.value.copy(saidToBelongTo = it) })
    Field("Surveyor / operator", spec.value.surveyor,
        onValueChange = { spec.value = spec.value.copy(surveyor = it) })
    Field("Date", spec.value.date,
        onValueChange = { spec.value = spec.value.copy(date = it) })
    Field("Job / plan number", spec.value.planNumber,
        onValueChange = { spec.value = spec.value.copy(planNumber = it) })
    // Unlike the other entries, origin is a single-line OutlinedTextField whose placeholder, shown
    // while the text is empty, comes from SurveyPlanOriginPlaceholder and the possibly null
    // coordinate system.
    OutlinedTextField(
        spec.value.origin, { spec.value = spec.value.copy(origin = it) },
        Modifier.fillMaxWidth(), label = { Text("Origin") }, singleLine = true,
        placeholder = { Text(SurveyPlanOriginPlaceholder(system)) },
    )
    Field("Additional notes", spec.value.notes,
        onValueChange = { spec.value = spec.value.copy(notes = it) })
    Text("Area unit", style = MaterialTheme.typography.labelMedium)
    // Chips gets every AreaUnit entry, the current unit, a label function and a callback that
    // stores the picked unit in the spec.
    Chips(
        AreaUnit.entries,
        spec.value.areaUnit,
        { it.label },
        { spec.value = spec.value.copy(areaUnit = it) },
    )
}
