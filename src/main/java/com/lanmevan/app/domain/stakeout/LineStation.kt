/*
 * A station from LineStakeout: chainage, right offset and computed point.
 */
package com.lanmevan.app.domain.stakeout

data class LineStation(val chainage: Double, val offsetRight: Double, val point: LineEndpoint)
