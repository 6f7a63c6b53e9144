/*
 * Enumerates selectable sheet sizes, each pairing a display label with fixed width and height
 * values.
 */
package com.lanmevan.app.domain.plan

/** ISO / common paper sizes, in PORTRAIT mm. */
enum class PaperSize(val label: String, val widthMm: Double, val heightMm: Double) {
    LETTER("Letter", 215.9, 279.4),
    LEGAL("Legal", 215.9, 355.6),
    A4("A4", 210.0, 297.0),
    A3("A3", 297.0, 420.0),
    A2("A2", 420.0, 594.0),
    A1("A1", 594.0, 841.0),
    A0("A0", 841.0, 1189.0),
    /**
     * The only entry whose width and height are both zero.
     */
    CUSTOM("Custom", 0.0, 0.0)
}
