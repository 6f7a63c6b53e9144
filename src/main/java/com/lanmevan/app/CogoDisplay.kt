package com.lanmevan.app

import com.lanmevan.app.domain.cogo.AngleFormat
import com.lanmevan.app.domain.cogo.CogoPrecision
import com.lanmevan.app.domain.cogo.DistanceUnit

/**
 * Настройки отображения Cogo — единицы расстояния, формат азимута, точность.
 * По умолчанию: метры, ДМС, точность по умолчанию [CogoPrecision].
 */
data class CogoDisplay(
    val distanceUnit: DistanceUnit = DistanceUnit.METERS,
    val angleFormat: AngleFormat = AngleFormat.DMS,
    val precision: CogoPrecision = CogoPrecision(),
)
