package com.lanmevan.app

import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.coordinates.ProjectedPosition
import com.lanmevan.app.domain.survey.Observation

/**
 * Projects a single observation through the given transformer, using its ellipsoidal height.
 */
internal class ObservationProjector(
    private val transformer: CoordinateTransformer,
    private val observation: Observation,
) {
    /**
     * Uses ellipsoidal rather than orthometric height, and re-projects on every call.
     */
    fun project(): ProjectedPosition =
        transformer.forward(observation.latDeg, observation.lonDeg, observation.ellipsoidalHeightM)
}
