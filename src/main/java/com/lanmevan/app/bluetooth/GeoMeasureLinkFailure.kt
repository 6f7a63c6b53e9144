/*
 * IOException for GeoMeasure link errors, with retry defaulting to true.
 */
package com.lanmevan.app.bluetooth

import java.io.IOException

internal class GeoMeasureLinkFailure(
    message: String,
    val retry: Boolean = true,
) : IOException(message)
