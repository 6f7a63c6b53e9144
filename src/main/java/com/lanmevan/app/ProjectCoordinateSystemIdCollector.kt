/*
 * Maps each project entity to its coordinate system id, and emits null downstream when the project
 * itself is null.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.ProjectEntity
import kotlinx.coroutines.flow.FlowCollector

class ProjectCoordinateSystemIdCollector(private val downstream: FlowCollector<Long?>) : FlowCollector<ProjectEntity?> {
    override suspend fun emit(value: ProjectEntity?) {
        downstream.emit(value?.coordinateSystemId)
    }
}
