/*
 * Reads and writes app-wide settings and per-project survey settings through the database's
 * settings DAO, using default entities whenever no row is stored. Reads are either one-shot
 * suspend calls or DAO Flows mapped to domain values. Every save reads the current row (or a
 * default), copies in only its own fields and upserts the whole row. QC, check tolerance and
 * instrument height all live in one SurveySettingsEntity per project.
 */
package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveySettingsEntity
import com.lanmevan.app.domain.survey.CheckTolerance
import com.lanmevan.app.domain.survey.QcSettings
import com.lanmevan.app.domain.survey.Solution

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * App settings là singleton; QC settings gắn theo projectId.
 */
class SettingsRepository(private val db: SurveyDatabase) {
    private val dao = db.settings()

    /**
     * A missing row is emitted as a default AppSettingsEntity, so collectors never receive null.
     */
    fun observeApp(): Flow<AppSettingsEntity> =
        dao.observeApp().map { it ?: AppSettingsEntity() }

    suspend fun app(): AppSettingsEntity = dao.getApp() ?: AppSettingsEntity()

    /**
     * The transform gets the stored settings or the defaults, and its result replaces the whole
     * row.
     */
    suspend fun updateApp(transform: (AppSettingsEntity) -> AppSettingsEntity) {
        dao.upsertApp(transform(app()))
    }

    // --- QC riêng theo dự án ---
    fun observeQc(projectId: Long): Flow<QcSettings> =
        dao.observeSurvey(projectId).map { (it ?: SurveySettingsEntity(projectId)).toQc() }

    suspend fun qc(projectId: Long): QcSettings =
        (dao.getSurvey(projectId) ?: SurveySettingsEntity(projectId)).toQc()

    suspend fun saveQc(projectId: Long, q: QcSettings) {
        // Starting from the stored row keeps the check tolerances and instrument height unchanged.
        // A default entity is used only when the project has no row.
        val existing = dao.getSurvey(projectId) ?: SurveySettingsEntity(projectId)
        // minSolution is stored as the enum name, and toQc turns it back with Solution.fromName.
        dao.upsertSurvey(
            existing.copy(
                minSolution = q.minSolution.name,
                minSatellites = q.minSatellites,
                maxHdop = q.maxHdop,
                maxCorrectionAgeSec = q.maxCorrectionAgeSec,
                minObservationSec = q.minObservationSec,
                stabilityToleranceM = q.stabilityToleranceM,
                blockOnFail = q.blockOnFail,
            ),
        )
    }

    /** Sai số cho phép khi Kiểm tra theo từng dự án. */
    fun observeCheckTolerance(projectId: Long): Flow<CheckTolerance> =
        dao.observeSurvey(projectId).map {
            // Like observeQc, a project without a row falls back to the defaults of
            // SurveySettingsEntity for both tolerances.
            val s = it ?: SurveySettingsEntity(projectId)
            CheckTolerance(s.checkHorizontalTolM, s.checkVerticalTolM)
        }

    suspend fun saveCheckTolerance(projectId: Long, t: CheckTolerance) {
        val existing = dao.getSurvey(projectId) ?: SurveySettingsEntity(projectId)
        dao.upsertSurvey(
            existing.copy(
                checkHorizontalTolM = t.horizontalM,
                checkVerticalTolM = t.verticalM,
            ),
        )
    }

    /** Chiều cao máy mặc định của dự án. */
    fun observeProjectInstrumentHeight(projectId: Long): Flow<Double?> =
        dao.observeSurvey(projectId).map { it?.instrumentHeightM }

    /**
     * Null can be saved. The observe method above emits null both for a null height and for a
     * missing row.
     */
    suspend fun saveProjectInstrumentHeight(projectId: Long, heightM: Double?) {
        val existing = dao.getSurvey(projectId) ?: SurveySettingsEntity(projectId)
        dao.upsertSurvey(existing.copy(instrumentHeightM = heightM))
    }

    /**
     * Only QC fields are mapped; check tolerance and instrument height are left out.
     */
    private fun SurveySettingsEntity.toQc() = QcSettings(
        minSolution = Solution.fromName(minSolution),
        minSatellites = minSatellites,
        maxHdop = maxHdop,
        maxCorrectionAgeSec = maxCorrectionAgeSec,
        minObservationSec = minObservationSec,
        stabilityToleranceM = stabilityToleranceM,
        blockOnFail = blockOnFail,
    )
}
