package com.lanmevan.app.data.export

import com.lanmevan.app.data.db.SurveyPointEntity

/**
 * Common export contract so the share/write step in the UI can be format-agnostic.
 */
interface PointExporter {
    /** File extension without the dot, e.g. "csv". */
    val fileExtension: String

    /** MIME type for the share sheet. */
    val mimeType: String

    /**
     * Returns the complete file content as one string, so the caller only has to write or share
     * it.
     */
    fun export(
        projectName: String,
        coordinateSystemName: String,
        points: List<SurveyPointEntity>
    ): String
}
