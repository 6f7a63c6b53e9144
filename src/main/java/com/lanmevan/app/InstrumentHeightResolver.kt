/*
 * Exposes InstrumentHeights.resolve as an injectable suspend call, where latitude is required and
 * longitude may be null.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.survey.InstrumentHeight
import com.lanmevan.app.domain.survey.InstrumentHeights

class InstrumentHeightResolver {
    suspend operator fun invoke(latitude: Double, longitude: Double?): InstrumentHeight =
        InstrumentHeights.resolve(latitude, longitude)
}
