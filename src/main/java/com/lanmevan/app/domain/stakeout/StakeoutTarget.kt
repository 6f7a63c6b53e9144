package com.lanmevan.app.domain.stakeout

/**
 * Elevation may be null; id and coordinateSystemId default to 0, version to 1.
 */
data class StakeoutTarget(
    val id: Long = 0,
    val name: String,
    /** Target coordinates in the coordinate system given by coordinateSystemId. */
    val easting: Double,
    val northing: Double,
    val elevation: Double?,
    val description: String = "",
    val coordinateSystemId: Long = 0,
    val coordinateSystemVersion: Int = 1,
    val source: TargetSource = TargetSource.MANUAL,
    val sourcePointId: Long? = null
)
