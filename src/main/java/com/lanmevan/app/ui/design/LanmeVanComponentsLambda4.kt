/*
 * Draws one app button in either a filled or an outlined style, chosen by an integer variant. Both
 * styles share a rounded shape sized by Dims.ControlRadius and the same label: an optional 18 dp
 * icon with an 8 dp gap, then single-line semi-bold text. Any content description is applied to
 * the modifier before each style adds its minimum height.
 */
package com.lanmevan.app.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Variant of [LanmeVanButton]: a filled button. */
internal const val VariantFilled = 0

/** Variant of [LanmeVanButton]: an outlined button in the content colour. */
internal const val VariantOutlined = 1

@Composable
internal fun LanmeVanButton(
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
  // The description, when given, replaces the visible label for accessibility services.
  val described = if (contentDescription != null) {
    modifier.semantics { this.contentDescription = contentDescription }
  } else modifier
  val shape = RoundedCornerShape(Dims.ControlRadius)
  val label: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
      if (icon != null) {
        // The icon has no description of its own, so the button is labelled only by its text or
        // the given description.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
      }
      // A long label stays on one line and does not make the button taller.
      Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
  }
  // Only the value 1 selects the outlined style; 0 and every other integer fall through to the
  // filled button.
  if (variant == VariantOutlined) {
    // The outlined style ignores containerColor, takes its border from the content colour at 38%
    // alpha when disabled, and keeps a 48 dp minimum height.
    OutlinedButton(
      onClick = onClick,
      modifier = described.defaultMinSize(minHeight = 48.dp),
      enabled = enabled,
      shape = shape,
      border = BorderStroke(1.dp, if (enabled) contentColor else contentColor.copy(alpha = 0.38f)),
      colors = ButtonDefaults.outlinedButtonColors(contentColor = contentColor),
    ) { label() }
  } else {
    // The filled style uses both colours and a taller 52 dp minimum height.
    Button(
      onClick = onClick,
      modifier = described.defaultMinSize(minHeight = 52.dp),
      enabled = enabled,
      shape = shape,
      colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
    ) { label() }
  }
}
