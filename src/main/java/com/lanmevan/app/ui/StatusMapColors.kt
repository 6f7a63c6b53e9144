/*
 * Holds five named colours together as one immutable value.
 */
package com.lanmevan.app.ui

import androidx.compose.ui.graphics.Color

private class StatusMapColors(
    val good: Color,
    val medium: Color,
    val poor: Color,
    val none: Color,
    val target: Color,
)
