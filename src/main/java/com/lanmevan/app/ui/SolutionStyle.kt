/*
 * Bundles a container colour and a content colour into one comparable value.
 */
package com.lanmevan.app.ui

import androidx.compose.ui.graphics.Color

data class SolutionStyle(val container: Color, val content: Color)
