package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.lanmevan.app.data.export.SurveyPlanPainter
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.plan.PlanSpec
import com.lanmevan.app.domain.plan.SurveyPlanLayout
import com.lanmevan.app.domain.plan.originOf
import kotlin.math.min

/** The property's owner and location lines of the plan heading. Each edit hands back a new copy. */
@Composable
internal fun PropertyDetails(spec: PlanSpec, onChange: (PlanSpec) -> Unit) {
    Field("Client / owner", spec.client) { onChange(spec.copy(client = it)) }
    Field("Address", spec.address) { onChange(spec.copy(address = it)) }
    Field("Street", spec.street) { onChange(spec.copy(street = it)) }
    Field("Local government area", spec.lga) { onChange(spec.copy(lga = it)) }
    Field("State", spec.state) { onChange(spec.copy(state = it)) }
    Field("Country", spec.country) { onChange(spec.copy(country = it)) }
}

/** The origin the plan uses when none is typed: the one derived from the coordinate system. */
internal fun SurveyPlanOriginPlaceholder(system: State<CoordinateSystemDef?>): String =
    originOf(system.value).ifBlank { "Origin of the coordinates" }

/** The plan sheet drawn by [SurveyPlanPainter], the whole page fitted into the available space. */
@Composable
internal fun PlanPreview(layout: SurveyPlanLayout) {
    Canvas(Modifier.fillMaxSize()) {
        if (layout.pageWidthMm <= 0.0 || layout.pageHeightMm <= 0.0) return@Canvas
        val pxPerMm = min(size.width / layout.pageWidthMm, size.height / layout.pageHeightMm).toFloat()
        // Centre the page in the box.
        val dx = (size.width - layout.pageWidthMm.toFloat() * pxPerMm) / 2f
        val dy = (size.height - layout.pageHeightMm.toFloat() * pxPerMm) / 2f
        drawIntoCanvas { canvas ->
            val native = canvas.nativeCanvas
            native.save()
            native.translate(dx, dy)
            SurveyPlanPainter.draw(native, layout, pxPerMm)
            native.restore()
        }
    }
}
