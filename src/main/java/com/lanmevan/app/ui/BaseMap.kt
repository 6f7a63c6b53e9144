package com.lanmevan.app.ui

/** The basemap tile styles. */
enum class BaseMap(val label: String) {
    /**
     * Each label is the user-facing name of its style.
     */
    NONE("None"),
    SATELLITE("Satellite"),
    NORMAL("Normal"),
    HYBRID("Hybrid"),
    ;
}
