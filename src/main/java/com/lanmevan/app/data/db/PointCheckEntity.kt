package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Одна сохранённая проверка (контрольное измерение) существующей точки.
 *
 * Хранит:
 *  - исходные N/E/H точки (снимок на момент проверки);
 *  - результаты замера (CheckE/N/Z);
 *  - отклонения ΔE, ΔN, ΔZ, горизонтальное отклонение;
 *  - допуски и вердикт;
 *  - raw-контекст (RAW lat/lon, ellipsoidHeight, счётчики, квалификация фикса).
 *
 * Связь с проектом и точкой — через projectId/pointId, внешние ключи с каскадным удалением.
 */
@Entity(
    tableName = "point_checks",
    foreignKeys = [
        ForeignKey(entity = ProjectEntity::class, parentColumns = ["id"], childColumns = ["projectId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = SurveyPointEntity::class, parentColumns = ["id"], childColumns = ["pointId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("projectId"), Index("pointId")]
)
/**
 * Each row is a snapshot: the original coordinates and tolerances are copied in, so later edits to
 * the point or tolerance settings never change past checks. The foreign keys cascade, so deleting
 * a project or point removes its rows; the projectId and pointId indexes back those lookups.
 */
data class PointCheckEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val pointId: Long,
    val pointName: String,
    val timestamp: Long,
    val operator: String,
    // Исходные координаты точки из проекта (снимок).
    val originalE: Double,
    val originalN: Double,
    val originalZ: Double,
    // Результат замера контрольной точки.
    val checkE: Double,
    val checkN: Double,
    val checkZ: Double,
    // Отклонения.
    val deltaE: Double,
    val deltaN: Double,
    val deltaZ: Double,
    // Горизонтальное отклонение.
    val horizontalM: Double,
    // Допуски на момент проверки.
    val horizontalTolM: Double,
    val verticalTolM: Double,
    val verdict: String,
    // RAW (WGS84) контекст замера.
    val rawLatitude: Double,
    val rawLongitude: Double,
    val rawEllipsoidalHeight: Double,
    val solution: String,
    val satellites: Int,
    val hdop: Double?,
    val vdop: Double?,
    val correctionAgeSec: Double?,
    val instrumentHeightM: Double,
    val epochCount: Int,
    val qcResult: String
)
