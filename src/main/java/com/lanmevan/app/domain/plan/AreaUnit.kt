package com.lanmevan.app.domain.plan

import java.util.Locale

/** Area unit used to format an area given in square metres. */
enum class AreaUnit(val label: String) {
    SQ_METRES("sq. metres"),
    HECTARES("hectares"),
    ACRES("acres");

    fun format(m2: Double): String = when (this) {
        SQ_METRES -> String.format(Locale.US, "%.3f SQ. MTS.", m2)
        HECTARES -> String.format(Locale.US, "%.4f HECTARES", m2 / 10_000.0)
        // 4046.8564224 m² is one international acre, so 10,000 m² prints as 2.4711 ACRES.
        ACRES -> String.format(Locale.US, "%.4f ACRES", m2 / 4046.8564224)
    }
}
