package com.lanmevan.app.ui

/** Survey datum transformation model. */
enum class DatumChoice(val label: String) {
    /**
     * Entries run in increasing parameter count: none, three, seven.
     */
    NONE("No transformation"),
    THREE("3 parameters"),
    SEVEN("7 parameters"),
}
