package com.lanmevan.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Embedded

/** Project with its point count and coordinate system name. */
data class ProjectSummary(
    @Embedded val project: ProjectEntity,
    val pointCount: Int,
    @ColumnInfo(name = "csName") val coordinateSystemName: String?
)
