/*
 * Draws two private stakeout widgets: a row for one verification check, and a compass-style panel
 * that shows the direction and distance to a target. The panel draws a ring and crosshair, then an
 * arrow turned by the bearing, then a centre dot. Once the distance rounds to 20 mm or less, the
 * arrow is dropped and the dot grows and takes the accent colour. Colours come from the Material
 * theme and StatusColors.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.app.domain.stakeout.StakeoutCheck
import java.util.Locale
import kotlin.math.min

/** One verification row: name, actual, pass/fail mark. */
@Composable
private fun CheckRow(check: StakeoutCheck) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The name takes weight 1f, so it soaks up the spare width and pushes the actual value and
        // the mark to the right edge.
        Text(check.name, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.secondary, modifier = Modifier.weight(1f))
        Text(check.actual, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        // The two leading spaces keep the mark apart from the actual value.
        Text(if (check.ok) "  ✓" else "  ✗", fontWeight = FontWeight.Bold,
            color = if (check.ok) StatusColors.good else StatusColors.bad)
    }
}

/** Arrow rotated to the grid bearing to the target, with a big distance readout. */
@Composable
private fun StakeoutArrow(bearing: Double?, distance: Double?, ok: Boolean) {
    val outline  = MaterialTheme.colorScheme.surfaceVariant
    val label    = MaterialTheme.colorScheme.onSurface
    // The accent colours both the arrow and the highlighted dot, and switches to StatusColors.good
    // when ok is true.
    val accent   = if (ok) StatusColors.good else MaterialTheme.colorScheme.primary
    // Within 20 mm the arrow is hidden and the centre dot is highlighted instead.
    val atStake  = distance != null && (Math.round(distance * 1000) <= 20L)
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("N (grid)", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary)
        Canvas(Modifier.fillMaxWidth().aspectRatio(1.6f).padding(8.dp)) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The radius is 0.82 of the smaller half-size, so the ring fits with a margin; for a
            // 320 by 200 px canvas, r = 100 × 0.82 = 82.
            val r = min(cx, cy) * 0.82f
            drawCircle(color = outline, radius = r, center = Offset(cx, cy), style = Stroke(width = 3f))
            // The vertical crosshair line runs through the top of the ring, which stands for grid
            // north.
            drawLine(outline, Offset(cx, cy - r), Offset(cx, cy + r), strokeWidth = 1.5f)
            drawLine(outline, Offset(cx - r, cy), Offset(cx + r, cy), strokeWidth = 1.5f)
            // For example, 0.021 m gives 21 mm, so the arrow is drawn; 0.015 m gives 15 mm, so
            // only the dot is drawn.
            if (bearing != null && !atStake) {
                // The arrow is built pointing straight up and turned by bearing degrees about the
                // centre, so 90 points it right.
                withTransform({ rotate(bearing.toFloat(), Offset(cx, cy)) }) {
                    val tip = Offset(cx, cy - r * 0.92f)
                    drawLine(accent, Offset(cx, cy + r * 0.55f), tip,
                        strokeWidth = 12f, cap = StrokeCap.Round)
                    // The barbs run from the tip to points 0.52r above the centre, spread by
                    // ±head.
                    val head = r * 0.24f
                    drawLine(accent, tip, Offset(cx - head, cy - r * 0.52f), strokeWidth = 12f, cap = StrokeCap.Round)
                    drawLine(accent, tip, Offset(cx + head, cy - r * 0.52f), strokeWidth = 12f, cap = StrokeCap.Round)
                }
            }
            // The dot is drawn last, so it sits on top of the shaft where it crosses the centre.
            drawCircle(
                color = if (atStake) accent else label.copy(alpha = 0.35f),
                radius = if (atStake) 14f else 7f,
                center = Offset(cx, cy),
            )
        }
        // Three decimals give millimetre resolution, and Locale.US keeps the decimal point; a null
        // distance shows "-".
        Text(
            text = distance?.let { "%.3f m".format(Locale.US, it) } ?: "-",
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            color = if (ok) StatusColors.good else MaterialTheme.colorScheme.onSurface,
        )
        Text("to target", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary)
    }
}
