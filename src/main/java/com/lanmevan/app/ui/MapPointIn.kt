package com.lanmevan.app.ui

import com.lanmevan.app.domain.survey.SolutionLevel

/** A project point in grid coordinates, before it is placed on the map. */
data class MapPointIn(
    val id: Long,
    val name: String,
    val easting: Double,
    val northing: Double,
    val elevation: Double,
    val level: SolutionLevel,
    val projectId: Long? = null,
    val systemId: Long? = null,
)
