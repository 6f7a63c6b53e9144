package com.lanmevan.app.data.export

import com.lanmevan.app.domain.plan.PlanPdfWriter
import com.lanmevan.app.domain.plan.SurveyPlanLayout
import java.io.File
import java.io.IOException

/**
 * Writes the survey plan to a PDF file. The byte-building is done by
 * [PlanPdfWriter]; this adds only the [File] I/O.
 */
object SurveyPlanPdf {

    /** PDF points (1/72 inch) per millimetre. */
    const val POINTS_PER_MM: Double = 2.834645669291339

    /**
     * Creates any missing parent folders and replaces an existing file. I/O failures reach the
     * caller as IOException.
     */
    @Throws(IOException::class)
    fun write(layout: SurveyPlanLayout, file: File, title: String = "Survey plan") {
        file.parentFile?.mkdirs()
        file.writeBytes(PlanPdfWriter.write(layout, title))
    }
}
