/*
 * Defines the app's Material 3 look. It has a light and a dark color scheme, picked by the system
 * dark setting, and a mapping from survey solution levels to pairs of colors. It also holds small
 * composables for cards, label/value rows and dot-plus-text status rows. These composables read
 * colors and typography from MaterialTheme, so they pick up these schemes only when called inside
 * LanmeVanTheme. StatusRow builds on StatusDot, and SectionCard wraps whatever content the caller
 * passes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmevan.app.domain.survey.SolutionLevel

/**
 * Color roles not set here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0B57D0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E6FF),
    onPrimaryContainer = Color(0xFF0B2E6B),
    secondary = Color(0xFF465A75),
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF14181F),
    surface = Color.White,
    onSurface = Color(0xFF14181F),
    surfaceVariant = Color(0xFFE6EAF2),
    onSurfaceVariant = Color(0xFF3B4453),
    error = Color(0xFFB3261E),
    outline = Color(0xFF8A94A6),
    outlineVariant = Color(0xFFDDE2EA),
)

/**
 * Sets the same roles as the light palette, so switching modes changes only values and never which
 * roles are customized.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF0B2E6B),
    primaryContainer = Color(0xFF1E3A66),
    onPrimaryContainer = Color(0xFFD8E6FF),
    secondary = Color(0xFFA9B7CC),
    background = Color(0xFF0B0F14),
    onBackground = Color(0xFFE3E7EE),
    surface = Color(0xFF151B23),
    onSurface = Color(0xFFE3E7EE),
    surfaceVariant = Color(0xFF232A33),
    onSurfaceVariant = Color(0xFFC3CBD8),
    error = Color(0xFFF2B8B5),
    outline = Color(0xFF7C8798),
    outlineVariant = Color(0xFF2E3644),
)

@Composable
fun LanmeVanTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of system mode recomposes and
    // swaps the whole scheme for everything inside content.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}

/**
 * As an expression, the when below must cover every SolutionLevel, so adding a level needs a new
 * branch here or the code will not compile.
 */
@Composable
fun solutionStyle(level: SolutionLevel): SolutionStyle {
    val dark = isSystemInDarkTheme()
    // Reads the system dark setting directly, the same test LanmeVanTheme uses, so these colors
    // always match the active scheme. Each level gets a fill and a contrasting second color.
    return when (level) {
        SolutionLevel.GOOD -> SolutionStyle(
            Color(if (dark) 0xFF2E9E5B else 0xFF1B873F),
            Color.White,
        )
        // The second color is the same in both modes, unlike the white used by GOOD and POOR.
        SolutionLevel.MEDIUM -> SolutionStyle(
            Color(if (dark) 0xFFF2C94C else 0xFFF5C518),
            Color(0xFF1A1500),
        )
        SolutionLevel.POOR -> SolutionStyle(
            Color(if (dark) 0xFFD9534F else 0xFFC62828),
            Color.White,
        )
        // This is the only level whose second color also changes with the dark setting.
        SolutionLevel.NONE -> SolutionStyle(
            Color(if (dark) 0xFF3A424E else 0xFFCDD3DD),
            Color(if (dark) 0xFFAAB3C0 else 0xFF4A5261),
        )
    }
}

/** Small colored status dot used in status rows. */
@Composable
fun StatusDot(color: Color) {
    // A Spacer has no content of its own, so it serves as a 12dp box. Its background, clipped to
    // CircleShape, draws the dot.
    Spacer(Modifier.size(12.dp).background(color, CircleShape))
}

/** Bordered card grouping content under an optional title. */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is applied first and fillMaxWidth is appended, so the card stretches
    // to whatever width that modifier allows.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty title skips the header entirely. The 8dp spacing then sits only between the
            // items inside content.
            if (title.isNotEmpty()) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            content()
        }
    }
}

@Composable
fun KeyValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 110dp label width makes values in stacked rows start at the same x position.
        // Longer labels wrap inside that width.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.width(110.dp),
        )
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun StatusRow(color: Color, text: String) {
    // There is no fillMaxWidth here, so the row is only as wide as the dot, the 10dp gap and the
    // text.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StatusDot(color)
        Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}
