/*
 * Shows a stored point's projected easting, northing and elevation, plus its coordinate system id
 * and version, as labelled rows. ProjectCoordinatesContent builds the row holder for one point and
 * invokes it at once.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import com.lanmevan.app.data.db.SurveyPointEntity
import java.util.Locale

private class PointCoordinatesRows(private val point: SurveyPointEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Locale.US keeps the decimal separator a dot whatever the device locale. Three decimals
        // are kept, so 1234.56789 shows as 1234.568 m.
        KeyValueRow("Easting", "%.3f m".format(Locale.US, point.projectX))
        KeyValueRow("Northing", "%.3f m".format(Locale.US, point.projectY))
        KeyValueRow("Elevation", "%.3f m".format(Locale.US, point.projectElevation))
        KeyValueRow(
            "System",
            "id ${point.coordinateSystemId}, v${point.coordinateSystemVersion}",
        )
    }
}

/** The project grid coordinates of a stored point, as rows. */
@Composable
internal fun ProjectCoordinatesContent(point: SurveyPointEntity) = PointCoordinatesRows(point).invoke()
