/*
 * Selectable correction formats, each with a display label.
 */
package com.lanmevan.app.domain.baserover

/** Correction message formats. */
enum class CorrectionFormat(val label: String) {
    RTCM3("RTCM 3.x"),
    RTCM32("RTCM 3.2"),
    CMR("CMR"),
    CMR_PLUS("CMR+"),
    SCMR("sCMR"),
}
