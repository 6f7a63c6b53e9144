/*
 * Fixed dp sizes for the gutter and for card and control corner radii.
 */
package com.lanmevan.app.ui.design

import androidx.compose.ui.unit.dp

object Dims {
  val Gutter = 16.dp
  val CardRadius = 12.dp
  val ControlRadius = 10.dp
}
