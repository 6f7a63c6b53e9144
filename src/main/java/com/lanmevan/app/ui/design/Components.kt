/*
 * Shared Material 3 building blocks for the app's screens: cards, rows, tiles, pills, banners and
 * buttons that all use the surface colour, an outlineVariant border and the corner and gutter
 * sizes from Dims. GeoCard is the base frame; CoordinateCard and GnssStatusCard fill it, and
 * Hairline separates rows inside it. Every solution-level visual (SolutionBadge, GnssStatusCard,
 * SurveyPointRow) gets its colours from solutionStyle(level), so one level looks the same
 * everywhere. PrimaryActionButton and SecondaryActionButton hand off to LanmeVanButton, except a
 * captioned primary button, which builds its own Button.
 */
package com.lanmevan.app.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.domain.survey.SolutionLevel
import com.lanmevan.app.ui.StatusColors
import com.lanmevan.app.ui.StatusDot
import com.lanmevan.app.ui.solutionStyle

/** Brand accent: the fill of primary actions. */
val PrimaryOrange = Color(0xFFF57C00)

/**
 * Rounded, bordered surface card. A long press (and a tap, when given) reaches the whole card;
 * without either the card is not clickable.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GeoCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // combinedClickable needs a non-null onClick, so a card with only a long press gets an empty
    // tap handler. With both handlers null, no click modifier is added, so the card gets no ripple
    // and no click semantics.
    val clickable = if (onClick != null || onLongClick != null) {
        Modifier.combinedClickable(onClick = onClick ?: {}, onLongClick = onLongClick)
    } else Modifier
    // The caller's modifier goes on the Card, but the click modifier goes on the inner Column.
    // Because the Column fills the width and carries the padding, taps anywhere inside the border
    // reach it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dims.CardRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // spacedBy(8.dp) puts 8 dp between every child of content, Hairlines included, so callers
        // add no spacers of their own.
        Column(
            clickable.fillMaxWidth().padding(Dims.Gutter),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/** One-pixel divider between rows of a card. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // Uses the same outlineVariant colour as the card borders, so dividers match the frame they
    // sit in.
    HorizontalDivider(modifier, thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/** Upper-case section title with an optional trailing slot (e.g. a "See all" button). */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the leftover width, which pushes the trailing slot to the
        // far end. Kotlin's uppercase() uses the root locale, so the casing does not change with
        // the device language.
        Text(
            title.uppercase(),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        // With the default empty lambda, the row holds only the title.
        trailing()
    }
}

/** Tappable row with a leading icon, a title, an optional subtitle and a chevron. */
@Composable
fun NavListItem(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A Surface with onClick makes the whole row one click target, with the ripple clipped to the
    // rounded shape.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dims.CardRadius),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.padding(horizontal = Dims.Gutter, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the icon is decorative; the title text carries
            // the meaning for accessibility.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(Dims.Gutter))
            // The weighted text column takes the remaining width, so a long title wraps instead of
            // pushing the chevron off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The AutoMirrored icon flips in right-to-left layouts, so the chevron always points
            // toward the end of the row.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/** Square-ish shortcut tile: an icon above a label. */
@Composable
fun QuickTile(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height is fixed at 88 dp, but width comes only from the caller's modifier, for example a
    // weight inside a Row of tiles.
    Surface(
        onClick = onClick,
        modifier = modifier.height(88.dp),
        shape = RoundedCornerShape(Dims.CardRadius),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.height(6.dp))
            Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Label/value card. densified = true draws the values large in monospace (the
 * easting/northing/elevation trio); false lists them as compact rows.
 */
@Composable
fun CoordinateCard(
    rows: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    densified: Boolean = true,
) {
    // No click handlers are passed, so this card is never clickable.
    GeoCard(modifier) {
        // Each Pair is destructured into label and value. In densified mode a Hairline goes before
        // every row but the first, so three rows get two dividers. Compact mode has no dividers
        // and relies on GeoCard's 8 dp spacing.
        rows.forEachIndexed { i, (label, value) ->
            if (i > 0 && densified) Hairline()
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label,
                    style = if (densified) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // The value has no weight, so it keeps its natural width at the end of the row
                // while the weighted label fills the rest. Monospace keeps digits lined up from
                // row to row.
                Text(
                    value,
                    style = if (densified) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = if (densified) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/** Error message on a tinted background. */
@Composable
fun ErrorBanner(text: String, modifier: Modifier = Modifier) {
    // One status colour serves three roles: a 12 % alpha tint for the background, and full
    // strength for the icon and the text.
    val bad = StatusColors.bad
    Row(
        modifier
            .fillMaxWidth()
            .background(bad.copy(alpha = 0.12f), RoundedCornerShape(Dims.ControlRadius))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = bad, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = bad, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Pill with the solution colours of [level]. */
@Composable
fun SolutionBadge(label: String, level: SolutionLevel, modifier: Modifier = Modifier) {
    // solutionStyle supplies the container and content colours for the level.
    // RoundedCornerShape(50) means 50 % corners, which turns the padded text into a pill.
    val style = solutionStyle(level)
    Text(
        label,
        color = style.content,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .background(style.container, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/** Small state pill: a coloured dot and label on a faint tint of the same colour. */
@Composable
fun StateChip(label: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A Spacer with a circular background draws the 8 dp dot without an image.
        Spacer(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(label, color = color, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** Primary full-width action; an optional caption is drawn under the label inside the button. */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    containerColor: Color = PrimaryOrange,
    contentColor: Color = Color.White,
    height: Int = 56,
    caption: String? = null,
) {
    // Without a caption, the button is handed to LanmeVanButton as the filled variant. The Int
    // height is turned into dp in both branches, so the default 56 becomes 56.dp.
    if (caption == null) {
        LanmeVanButton(
            text, onClick, modifier.fillMaxWidth().height(height.dp), enabled, icon,
            containerColor, contentColor, variant = VariantFilled,
        )
        return
    }
    // With a caption, a Material 3 Button is built here with the same shape and colours, so the
    // label and caption can stack in a Column.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(height.dp),
        enabled = enabled,
        shape = RoundedCornerShape(Dims.ControlRadius),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // maxLines = 1 keeps the caption to one line, so it fits under the label inside the
            // fixed button height.
            Text(caption, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/** Outlined companion of [PrimaryActionButton]. */
@Composable
fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // No fillMaxWidth is added, so width is up to the caller. No container colour is passed, so
    // LanmeVanButton's default for the outlined variant applies, with the theme's primary colour
    // as content.
    LanmeVanButton(
        text, onClick, modifier, enabled, icon,
        contentColor = MaterialTheme.colorScheme.primary, variant = VariantOutlined,
    )
}

/** GNSS summary: solution title on its level colour, readings grid, link and battery lines. */
@Composable
fun GnssStatusCard(
    title: String,
    level: SolutionLevel,
    caption: String,
    readings: List<Pair<String, String>>,
    bluetooth: String,
    battery: String,
    action: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val style = solutionStyle(level)
    // action doubles as the card's tap handler. When it is null the card is not clickable and the
    // chevron below is left out, so the arrow appears only on tappable cards.
    GeoCard(modifier, onClick = action) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The title sits on the level's container colour with ControlRadius corners,
                // unlike the fully round SolutionBadge pill.
                Text(
                    title,
                    color = style.content,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(style.container, RoundedCornerShape(Dims.ControlRadius))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
                Spacer(Modifier.height(4.dp))
                Text(caption, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (action != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }
        // Readings in rows of four cells.
        readings.chunked(4).forEach { line ->
            Row(Modifier.fillMaxWidth()) {
                // Each cell takes weight 1f, so a full row splits the width into four equal
                // columns.
                line.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    }
                }
                // This pads a short last row with empty weighted cells. For example, 6 readings
                // chunk into rows of 4 and 2; the second row gets 2 spacers, so its cells stay a
                // quarter wide and line up under the first row. An empty list draws no rows.
                repeat(4 - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The Hairline separates the readings grid from the link and battery lines.
        Hairline()
        Text(bluetooth, style = MaterialTheme.typography.bodySmall)
        Text(battery, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One recorded point: name and coordinates, its solution dot/label and time. */
@Composable
fun SurveyPointRow(
    name: String,
    coords: String,
    solutionLabel: String,
    level: SolutionLevel,
    timeLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A transparent, unshaped Surface keeps the row flush with whatever card contains it while
    // still making the full width clickable.
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth(), color = Color.Transparent) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    coords,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Alignment.End right-aligns the solution line and the time label.
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot uses the level's container colour, the same fill SolutionBadge uses
                    // for that level.
                    StatusDot(solutionStyle(level).container)
                    Spacer(Modifier.width(6.dp))
                    Text(solutionLabel, style = MaterialTheme.typography.labelMedium)
                }
                Text(timeLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
