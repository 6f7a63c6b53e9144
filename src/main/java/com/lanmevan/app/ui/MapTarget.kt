/*
 * Holds a named target position as grid easting and northing.
 */
package com.lanmevan.app.ui

data class MapTarget(val name: String, val easting: Double, val northing: Double)
