package com.lanmevan.app.domain.cogo

/**
 * Extent assumed for the lines tested by the line-intersection command.
 */
enum class LineExtent(val label: String) { INFINITE("Infinite lines"), SEGMENT("Line segments") }
