package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.SurveyDatabase
import kotlinx.coroutines.flow.Flow

/**
 * Check measurements of existing points. Rows are only ever added: a correction is a new check,
 * never an edit of an old one.
 */
class PointCheckRepository(db: SurveyDatabase) {
    private val dao = db.pointChecks()

    /** The project's checks, newest first; re-emits on every new check. */
    fun observe(projectId: Long): Flow<List<PointCheckEntity>> = dao.observe(projectId)

    /** Stores a check and returns its new id. */
    suspend fun add(check: PointCheckEntity): Long = dao.insert(check)
}
