package com.lanmevan.app.domain.cogo

/** A segment between two points. */
data class CogoLine(val from: CogoPoint, val to: CogoPoint)
