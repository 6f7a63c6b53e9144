package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored definition of a local coordinate system: ellipsoid, projection,
 * Helmert datum shift and optional horizontal/vertical adjustments.
 */
@Entity(tableName = "coordinate_systems")
data class CoordinateSystemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val version: Int = 1,
    // ── Ellipsoid ──
    val ellipsoidName: String,
    val semiMajorM: Double,
    val invFlattening: Double,
    // ── Projection ──
    val projectionType: String,
    val utmZone: Int = 31,
    val utmNorth: Boolean = true,
    val centralMeridianDeg: Double = 0.0,
    val originLatitudeDeg: Double = 0.0,
    val scaleFactor: Double = 0.9996,
    val falseEasting: Double = 500_000.0,
    val falseNorthing: Double = 0.0,
    val averageLatitudeDeg: Double = 0.0,
    val projectionHeightM: Double = 0.0,
    // ── Helmert datum shift ──
    val datumType: String = "NONE",
    val datumDirection: String = "WGS84_TO_LOCAL",  // direction the Helmert params describe
    val txM: Double = 0.0,
    val tyM: Double = 0.0,
    val tzM: Double = 0.0,
    val rxArcSec: Double = 0.0,
    val ryArcSec: Double = 0.0,
    val rzArcSec: Double = 0.0,
    val scalePpm: Double = 0.0,
    /** Rotation sign convention of the Helmert parameters. */
    val rotationConvention: String = "POSITION_VECTOR",
    // ── Horizontal adjustment ──
    val hAdjType: String = "NONE",
    val hAdjEasting: Double = 0.0,
    val hAdjNorthing: Double = 0.0,
    // ── Vertical adjustment ──
    val vAdjType: String = "NONE",
    val vAdjDz: Double = 0.0,
    // ── Audit ──
    val createdAt: Long,
    val updatedAt: Long,
)
