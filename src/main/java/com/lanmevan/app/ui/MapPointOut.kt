package com.lanmevan.app.ui

import com.lanmevan.app.domain.survey.SolutionLevel

/** A point to draw, with its geographic position and solution level. */
data class MapPointOut(val id: Long, val name: String, val geo: GeoPoint, val level: SolutionLevel)
