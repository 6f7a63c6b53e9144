package com.lanmevan.app.ui

/** Map projection choices. */
enum class ProjectionChoice(
    val label: String,
) {
    /**
     * Labels are display text; TM is shown spelled out.
     */
    UTM("UTM"),
    TM("Transverse Mercator"),
}
