package com.lanmevan.app.domain.survey

/** Sort of the points list. */
enum class PointSort(val label: String) {
    /**
     * label is the display text for each sort choice.
     */
    NAME("Name"),
    NEWEST("Newest"),
    OLDEST("Oldest"),
    EASTING("Easting"),
    NORTHING("Northing"),
    ELEVATION("Elevation");
}
