package com.lanmevan.app.domain.survey

/** One named QC check with its outcome and the message to surface. */
data class QcCheck(val name: String, val level: QcLevel, val message: String)
