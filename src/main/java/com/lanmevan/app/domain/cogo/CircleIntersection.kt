package com.lanmevan.app.domain.cogo

/** The intersection of two circles. */
sealed interface CircleIntersection {
    /** Two distinct intersection points. */
    data class Two(val first: CogoPoint, val second: CogoPoint) : CircleIntersection

    /** Exactly one contact point where the circles touch. */
    data class Tangent(val point: CogoPoint) : CircleIntersection
}
