package com.lanmevan.app.domain.plan

/**
 * User-configurable plan settings: wording, area/scale, paper, drawing
 * toggles and branding.
 */
data class PlanSpec(
    // ── Header / wording ────────────────────────────────────────────────
    val heading: String = "PLAN SHOWING PROPERTY",
    val saidToBelongTo: String = "SAID TO BELONG TO",
    val client: String = "",
    val address: String = "",
    val street: String = "",
    val lga: String = "",
    val state: String = "",
    val country: String = "",
    val surveyor: String = "",
    val date: String = "",
    val planNumber: String = "",
    val notes: String = "",
    val origin: String = "",

    // ── Area / scale ────────────────────────────────────────────────────
    val areaUnit: AreaUnit = AreaUnit.SQ_METRES,
    val scaleMode: ScaleMode = ScaleMode.AUTO,
    val manualScale: Int = 500,

    // ── Paper ───────────────────────────────────────────────────────────
    val paper: PaperSize = PaperSize.A4,
    val orientation: PageOrientation = PageOrientation.PORTRAIT,
    val customWidthMm: Double = 210.0,
    val customHeightMm: Double = 297.0,

    // ── Drawing toggles ─────────────────────────────────────────────────
    val closeBoundary: Boolean = true,
    val showBearingDistance: Boolean = true,
    val showNorthArrow: Boolean = true,
    val showPointLabels: Boolean = true,
    val pointLabel: PointLabelMode = PointLabelMode.NUMBER,
    /** Draw the coordinate tie at a beacon. */
    val showCoordinateTie: Boolean = true,
    /** Which beacon carries the coordinate tie (0-based). */
    val tiePointIndex: Int = 0,
    /** Print the beacon co-ordinate table. Off by default. */
    val showCoordinateTable: Boolean = false,
    /** Which boundary edge fronts the road; may be null. */
    val frontageLeg: Int? = null,
    /** Name of the road fronting the property. */
    val roadName: String = "",
    /** Road width in metres. */
    val roadWidthM: Double = 6.0,
    /** Existing vs proposed road. */
    val roadExisting: Boolean = true,

    // ── Branding ────────────────────────────────────────────────────────
    val branding: String = "GEOPLAN by Example Surveys",
)
