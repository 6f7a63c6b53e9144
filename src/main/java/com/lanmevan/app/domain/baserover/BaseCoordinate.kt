package com.lanmevan.app.domain.baserover

import com.lanmevan.app.domain.survey.Solution

/** The broadcast base's coordinate. */
data class BaseCoordinate(
    val source: BasePositionSource,
    val latitude: Double,
    val longitude: Double,
    val ellipsoidalHeightM: Double,
    val pointName: String? = null,
    val easting: Double? = null,
    val northing: Double? = null,
    val elevation: Double? = null,
    val samples: Int = 1,
    val durationSec: Double = 0.0,
    val horizontalSigmaM: Double? = null,
    val verticalSigmaM: Double? = null,
    val solution: Solution? = null,
)
