package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.domain.cogo.OffsetResult

/**
 * Notes for the perpendicular card: the sign convention, the echoed signed
 * value and, when the foot of the perpendicular falls outside the segment,
 * a clear warning that the line was extended to reach it.
 */
internal class CogoPerpendicularSignNotes(
    private val result: OffsetResult,
    private val display: CogoDisplay,
) {
    @Composable
    operator fun invoke() {
        // The signed value is echoed next to the convention so the user can check which side it
        // lies on.
        Text(
            "Sign convention: the offset is positive to the RIGHT of the direction " +
                "A to B. Signed value ${plainDist(result.offsetM, display)}.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // Shown only when withinSegment is false, because then the offset is measured to the
        // extended line rather than to the segment itself.
        if (!result.withinSegment) {
            Text(
                "The foot falls outside the segment A to B; the line was " +
                    "extended to reach it.",
                style = MaterialTheme.typography.bodySmall,
                color = StatusColors.warn,
            )
        }
    }
}
