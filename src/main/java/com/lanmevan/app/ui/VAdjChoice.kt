/*
 * Lists the vertical adjustment options, each with a display label.
 */
package com.lanmevan.app.ui

/** Vertical-adjustment choice. */
enum class VAdjChoice(val label: String) {
    NONE("No adjustment"),
    CONSTANT("Constant offset"),
}
