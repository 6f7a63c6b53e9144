package com.lanmevan.app.ui

/**
 * A source of raster map tiles for the survey map.
 */
interface MapProvider {

    /** Display name of the provider. */
    val name: String

    /** Attribution text of all layers for [mode], without duplicates. */
    fun attributionFor(mode: BaseMap): String =
        layersFor(mode).map { it.attribution }.distinct().joinToString("  |  ")

    /**
     * The layers for [mode]. Empty when this provider cannot show that mode.
     */
    fun layersFor(mode: BaseMap): List<RasterLayerSpec>

    /** User agent sent with tile requests. */
    val userAgent: String

    /** True if this provider can show [mode] at all. */
    fun supports(mode: BaseMap): Boolean = mode == BaseMap.NONE || layersFor(mode).isNotEmpty()
}
