package com.lanmevan.app.domain.cad

/** Standard CAD unit semantics, including the US-survey foot used by surveyors. */
enum class CadUnits(val label: String, val metres: Double?) {
    UNKNOWN("Unknown", null),
    MILLIMETERS("Millimetres", 0.001),
    CENTIMETERS("Centimetres", 0.01),
    METERS("Metres", 1.0),
    KILOMETERS("Kilometres", 1_000.0),
    INCHES("Inches", 0.0254),
    FEET("Feet", 0.3048),
    YARDS("Yards", 0.9144),
    /**
     * The US survey foot is 1200/3937 m, slightly longer than the international foot of 0.3048 m.
     */
    US_SURVEY_FEET("US survey feet", 0.3048006096012192);

    companion object {
        /** DXF `$INSUNITS` code. Zero/unknown means the drawing carries no authoritative unit. */
        fun fromInsUnits(code: Int): CadUnits = when (code) {
            1 -> INCHES
            2 -> FEET
            4 -> MILLIMETERS
            5 -> CENTIMETERS
            6 -> METERS
            7 -> KILOMETERS
            10 -> YARDS
            21 -> US_SURVEY_FEET
            else -> UNKNOWN
        }
    }
}
