/*
 * Base setup that BaseRoverValidation.baseErrors checks before the base may start.
 */
package com.lanmevan.app.domain.baserover

data class BaseConfig(
    val receiverName: String?,   // null when no receiver connected
    val coordinate: BaseCoordinate?,
    val antennaHeightM: Double?,
    val radio: RadioSettings,
    val rovers: List<String> = emptyList(),
)
