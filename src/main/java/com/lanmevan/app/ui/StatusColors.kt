/*
 * Supplies status colours that pick a dark-theme or light-theme variant from the system setting
 * each time they are read. The getters are composable, so they can only be read during
 * composition.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Status colours, light/dark adaptive
object StatusColors {
  val good: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF5DD28A) else Color(0xFF1B873F)

  val warn: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF2B84B) else Color(0xFFA85F00)

  val bad: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB3261E)

  val idle: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF9AA5B5) else Color(0xFF6B7587)

  val info: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF8AB4F8) else Color(0xFF0B57D0)
}
