package com.lanmevan.app.jobs

import com.lanmevan.app.data.db.SurveyPointEntity
import kotlinx.coroutines.runBlocking

/** Stores an RTK-fixed point at grid [e], [n] in the open project of [rig] (system [csId]). */
internal fun Jobs7Rig.addPoint(name: String, e: Double, n: Double, csId: Long): SurveyPointEntity {
    val p = SurveyPointEntity(projectId = ws.activeProject.value!!.id, name = name, timestamp = System.nanoTime(),
        operator = "Ann", solution = "RTK_FIXED", satellites = 12, hdop = 0.8, vdop = 1.2, correctionAgeSec = 1.0,
        referenceStationId = null, rawLatitude = 48.1, rawLongitude = 11.5, rawEllipsoidalHeight = 590.0,
        projectX = e, projectY = n, projectElevation = 545.0, coordinateSystemId = csId, coordinateSystemVersion = 1,
        qcResult = "PASS", qcMessage = "")
    return p.copy(id = runBlocking { ws.db.points().insert(p) })
}

