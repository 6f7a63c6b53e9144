package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.CogoHistoryEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.domain.cogo.CogoKind
import kotlinx.coroutines.flow.Flow

/**
 * CRUD + lifecycle for COGO calculation history.
 */
class CogoRepository(
    private val db: SurveyDatabase,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val dao = db.cogo()

    fun observeHistory(projectId: Long): Flow<List<CogoHistoryEntity>> =
        dao.observeHistory(projectId)

    suspend fun get(id: Long): CogoHistoryEntity? = dao.get(id)

    /**
     * Records a freshly calculated result. [resultE]/[resultN]/[resultZ]
     * are optional; values that are not finite are stored as null.
     */
    suspend fun record(
        projectId: Long,
        kind: CogoKind,
        title: String,
        summary: String,
        inputs: String,
        resultE: Double? = null,
        resultN: Double? = null,
        resultZ: Double? = null,
    ): Long = dao.insert(
        CogoHistoryEntity(
            projectId = projectId,
            kind = kind.name,
            title = title,
            summary = summary,
            inputs = inputs,
            resultE = resultE?.takeIf { it.isFinite() },
            resultN = resultN?.takeIf { it.isFinite() },
            resultZ = resultZ?.takeIf { it.isFinite() },
            createdAt = clock(),
        ),
    )

    /** Links a saved point back onto its history row. */
    suspend fun markSaved(historyId: Long, pointId: Long) {
        // A missing history row is silently ignored. Otherwise the row is read, then written back
        // with only savedPointId changed.
        dao.get(historyId)?.let { dao.update(it.copy(savedPointId = pointId)) }
    }

    suspend fun delete(id: Long) { dao.delete(id) }
    suspend fun clear(projectId: Long) { dao.clear(projectId) }

    /**
     * Default name for a calculated/offset point: `PT-CALC-001`, `002`, …
     * picking the first number in the series not already used (case-insensitively)
     * by an existing point name in the project, else the prefix plus the clock value.
     */
    suspend fun suggestPointName(projectId: Long, prefix: String = CALC_PREFIX): String {
        // Lowercased so that an existing "pt-calc-001" also blocks "PT-CALC-001".
        val existing = db.points().names(projectId).map { it.lowercase() }.toSet()
        for (i in 1..9999) {
            // %03d pads to at least three digits: 7 gives PT-CALC-007 and 1000 gives PT-CALC-1000.
            val candidate = String.format("$prefix%03d", i)
            if (candidate.lowercase() !in existing) return candidate
        }
        // Reached only when all 9999 numbers are taken. The clock value is not checked against
        // existing names.
        return "$prefix${clock()}"
    }

    companion object {
        const val CALC_PREFIX = "PT-CALC-"
    }
}
