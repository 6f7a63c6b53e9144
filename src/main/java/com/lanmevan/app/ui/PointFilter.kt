package com.lanmevan.app.ui

/** Filter choices for the points list. */
enum class PointFilter(
    val label: String,
) {
    /**
     * Each label is the display text, separate from the constant name.
     */
    RECENT("Recent"),
    ALL("All"),
    FIXED("RTK fixed"),
}
