package com.lanmevan.app.domain.plan

/** A named coordinate plotted on the plan. */
data class PlanPoint(val name: String, val easting: Double, val northing: Double)
