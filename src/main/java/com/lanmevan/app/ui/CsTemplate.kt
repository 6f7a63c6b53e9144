package com.lanmevan.app.ui

/**
 * Starting-point coordinate system templates: pick a known CRS pair rather than
 * hand-writing a PROJ pipeline, then fill in observed residuals.
 */
enum class CsTemplate(val label: String) {
    /**
     * Even the blank template names a concrete CRS, WGS 84 / UTM 31N.
     */
    BLANK("Blank (WGS 84 / UTM 31N)"),
    MINNA_UTM31("Minna / UTM 31N - 3-parameter (verify against your control)"),
    LANDSTAR_NIGERIA_TM3("LandStar Nigeria / Clarke 1880 RGS TM 3E - 7-parameter"),
}
