package com.lanmevan.app.domain.surface

/** One TIN triangle as indices [a], [b], [c] into [Tin.vertices]. */
data class Triangle(val a: Int, val b: Int, val c: Int)
