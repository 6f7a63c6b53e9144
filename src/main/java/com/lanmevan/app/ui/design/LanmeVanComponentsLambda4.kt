package com.lanmevan.app.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Callers must always pass variant, which has no default; colours default to white content on
 * PrimaryOrange.
 */
@Composable
private fun LanmeVanButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  icon: ImageVector? = null,
  containerColor: Color = PrimaryOrange,
  contentColor: Color = Color.White,
  variant: Int,
  contentDescription: String? = null,
) {
}
