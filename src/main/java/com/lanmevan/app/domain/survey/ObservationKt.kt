package com.lanmevan.app.domain.survey

import com.lanmevan.app.nmea.GgaFix

/** GGA reports orthometric height plus geoid separation; this sums them to ellipsoidal height. */
fun GgaFix.ellipsoidalHeight(): Double? = altitudeMeters?.let { it + (geoidSeparationMeters ?: 0.0) }
