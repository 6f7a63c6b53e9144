/*
 * Presents a project flow as a flow of coordinate system ids. Each collect call collects the
 * project flow through ProjectCoordinateSystemIdCollector.
 */
package com.lanmevan.app

import com.lanmevan.app.data.db.ProjectEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectCoordinateSystemIds(private val flow: Flow<ProjectEntity?>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(ProjectCoordinateSystemIdCollector(collector))
    }
}
