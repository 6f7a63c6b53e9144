/*
 * Models the geometry of each drawing entity as a sealed set of immutable data classes, so a
 * `when` over them can be exhaustive. Line and Polyline compute their lengths, midpoint and area
 * on every access instead of storing them.
 */
package com.lanmevan.app.domain.cad

import kotlin.math.abs
import kotlin.math.hypot

/** Lightweight geometry facts of a drawing entity. */
sealed interface CadDetail {
    data class Line(val start: CadPoint, val end: CadPoint) : CadDetail {
        val length: Double get() = hypot(end.x - start.x, end.y - start.y)
        val midpoint: CadPoint get() = CadPoint((start.x + end.x) / 2.0, (start.y + end.y) / 2.0)
    }
    data class Circle(val center: CadPoint, val radius: Double) : CadDetail
    data class Arc(val center: CadPoint, val radius: Double, val startAngleDeg: Double, val endAngleDeg: Double) : CadDetail
    data class Polyline(val vertices: List<CadPoint>, val closed: Boolean) : CadDetail {
        val length: Double get() {
            var sum = 0.0
            // With no vertices the range `0 until -1` is empty, so the length is 0.
            for (i in 0 until vertices.size - 1) {
                sum += hypot(vertices[i + 1].x - vertices[i].x, vertices[i + 1].y - vertices[i].y)
            }
            // The closing segment is added only for three or more vertices, so a closed two-point
            // polyline is not counted twice.
            if (closed && vertices.size > 2) sum += hypot(vertices.first().x - vertices.last().x, vertices.first().y - vertices.last().y)
            return sum
        }
        val area: Double? get() {
            if (!closed || vertices.size < 3) return null
            var twice = 0.0
            for (i in vertices.indices) {
                val a = vertices[i]
                val b = vertices[(i + 1) % vertices.size]
                // Shoelace sum: the unit square (0,0),(1,0),(1,1),(0,1) gives 0+1+1+0 = 2, so the
                // area is 1; `abs` makes the winding direction irrelevant.
                twice += a.x * b.y - b.x * a.y
            }
            return abs(twice) / 2.0
        }
    }
    data class Label(val content: String, val position: CadPoint, val heightUnits: Double, val rotationDeg: Double) : CadDetail
    data class Node(val position: CadPoint) : CadDetail
}
