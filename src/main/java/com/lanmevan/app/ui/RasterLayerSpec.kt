package com.lanmevan.app.ui

/**
 * A raster basemap layer: XYZ source URLs, the required attribution, and the
 * zoom range the source serves.
 */
data class RasterLayerSpec(
    val id: String,
    val tileUrls: List<String>,
    val attribution: String,
    val tileSize: Int = 256,
    val minZoom: Int = 0,
    val maxZoom: Int = 19,
)
