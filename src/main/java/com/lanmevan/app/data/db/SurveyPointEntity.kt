package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 测量点成果。每个点记录当时的 RTK 质量、原始经纬度和投影平面坐标，以及创建点时的坐标系统版本。
 */
@Entity(
    tableName = "survey_points",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("projectId"), Index(value = ["projectId", "name"], unique = true)]
)
data class SurveyPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val name: String,
    val timestamp: Long,
    val operator: String,
    val solution: String,
    val satellites: Int,
    val hdop: Double?,
    val vdop: Double?,
    val correctionAgeSec: Double?,
    val referenceStationId: String?,
    val rawLatitude: Double,
    val rawLongitude: Double,
    val rawEllipsoidalHeight: Double,
    val projectX: Double,
    val projectY: Double,
    val projectElevation: Double,
    val coordinateSystemId: Long,
    val coordinateSystemVersion: Int,
    val qcResult: String,
    val qcMessage: String,
    val notes: String = "",
    val epochCount: Int = 1,          // 该点累积的测量历元数
    val spreadM: Double? = null,      // 观测期间的位置离散（m）
    val observationSeconds: Double = 0.0,
    val rawGga: String? = null,       // 原始 GGA 语句
    val reobservedCount: Int = 0,     // 复测次数
    val instrumentHeightM: Double? = null
)
