/*
 * Shows a stored point's raw latitude, longitude and ellipsoidal height as labelled rows.
 * ReceiverPositionContent creates the row holder and invokes it directly.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import com.lanmevan.app.data.db.SurveyPointEntity
import java.util.Locale

private class PointGeodeticRows(private val point: SurveyPointEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Angles get nine decimals, so 47.1234567891 shows as 47.123456789. The height below gets
        // three decimals and a metre unit.
        KeyValueRow("Latitude", "%.9f".format(Locale.US, point.rawLatitude))
        KeyValueRow("Longitude", "%.9f".format(Locale.US, point.rawLongitude))
        KeyValueRow("Ellipsoidal h", "%.3f m".format(Locale.US, point.rawEllipsoidalHeight))
    }
}

/** The receiver's WGS 84 position of a stored point, as measured, as rows. */
@Composable
internal fun ReceiverPositionContent(point: SurveyPointEntity) = PointGeodeticRows(point).invoke()
