package com.lanmevan.app.domain.plan

import com.lanmevan.app.domain.cogo.AreaResult

/**
 * The complete page layout for a survey-plan sheet: shapes in page coordinates
 * (millimetres), the scale used, and a fit flag.
 */
data class SurveyPlanLayout(
    val pageWidthMm: Double,
    val pageHeightMm: Double,
    val shapes: List<PlanShape>,
    /** Bearing/distance readings per boundary leg. */
    val legs: List<PlanLeg>,
    /** Area results; may be null. */
    val area: AreaResult?,
    /** Plan scale 1:scaleDenominator. */
    val scaleDenominator: Int,
    /** Scale recommended for the drawing. */
    val recommendedScale: Int,
    val mmPerMetre: Double,
    /** True when the drawn site fits the page at the scale used. */
    val fits: Boolean,
    val warnings: List<String>,
    /** station id -> drawn position in mm. */
    val pointPositions: Map<String, Pair<Double, Double>>,
    /** Drawing area in mm. */
    val drawingArea: List<Double>,
    /** The sheet as SVG markup (millimetre units) for the on-screen preview; null when nothing is drawn. */
    val svgText: String? = null,
    /** Why no drawing could be built; null when it was. */
    val error: String? = null,
) {
    /** [recommendedScale] when the drawing does not fit; null when it fits. */
    val suggestedScale: Int?
        get() = if (fits) null else recommendedScale
}
