/*
 * Lists the horizontal post-adjustments offered: none, or translation only.
 */
package com.lanmevan.app.ui

/** Allowed horizontal post-adjustment. */
enum class HAdjChoice(val label: String) {
    NONE("No adjustment"),
    TRANSLATION("Translation"),
}
