/*
 * Defines a sealed set of drawing primitives with coordinates, widths or sizes and a colour, so
 * that code consuming them can cover every subtype exhaustively in a when.
 */
package com.lanmevan.app.domain.plan

/**
 * Un'entità grafica indipendente dal formato.
 */
sealed interface PlanShape {
    /**
     * Each subtype uses the same default colour; that hex literal is outside Int range, so Kotlin
     * types it as Long and toInt() keeps its low 32 bits as a negative Int.
     */
    data class Line(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val widthMm: Double,
        val dashed: Boolean = false,
        override val color: Int = 0xFF0000C8.toInt(),
    ) : PlanShape

    data class Rect(
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val widthMm: Double,
        override val color: Int = 0xFF0000C8.toInt(),
    ) : PlanShape

    data class Circle(
        val cx: Double,
        val cy: Double,
        val r: Double,
        val widthMm: Double,
        val filled: Boolean = false,
        override val color: Int = 0xFF0000C8.toInt(),
    ) : PlanShape

    /**
     * Points are an ordered list of x,y pairs, and the shape carries no line width.
     */
    data class Polygon(
        val xy: List<Pair<Double, Double>>,
        val filled: Boolean,
        override val color: Int = 0xFF0000C8.toInt(),
    ) : PlanShape

    data class Text(
        val x: Double,
        val y: Double,
        val text: String,
        val sizeMm: Double,
        val rotationDeg: Double = 0.0,
        val anchor: Anchor = Anchor.START,
        val bold: Boolean = false,
        override val color: Int = 0xFF0000C8.toInt(),
    ) : PlanShape

    enum class Anchor { START, CENTER, END }

    /**
     * Abstract here, so every subtype must supply it, which each one does as an overridden
     * constructor property.
     */
    val color: Int
}
