/*
 * Maps each BaseMap mode to the raster tile layers the map should draw: OpenStreetMap tiles for
 * the normal view and Esri tiles for satellite and hybrid. The three layer specs are built once
 * and shared by every call.
 */
package com.lanmevan.app.ui

/** The default: OpenStreetMap normal + Esri satellite/hybrid, with attribution. */
object DefaultMapProvider : MapProvider {
    override val name = "OpenStreetMap + Esri"
    override val userAgent = "GEO3NEX/0.1 (Android surveying app)"

    private const val ESRI_ATTRIBUTION = "Esri, Vantor, Earthstar Geographics, and the GIS User Community"

    private val osm = RasterLayerSpec(
        id = "osm",
        tileUrls = listOf("https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
        attribution = "© OpenStreetMap contributors",
        maxZoom = 19,
    )
    private val esriImagery = RasterLayerSpec(
        id = "esri-imagery",
        tileUrls = listOf(
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/" +
                "tile/{z}/{y}/{x}", // ArcGIS puts row before column
        ),
        attribution = ESRI_ATTRIBUTION,
        maxZoom = 19,
    )
    /**
     * Boundary and place-name tiles, used only in HYBRID after the imagery layer, with the same
     * attribution string as the imagery.
     */
    private val esriReference = RasterLayerSpec(
        id = "esri-reference",
        tileUrls = listOf(
            "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/" +
                "World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}",
        ),
        attribution = ESRI_ATTRIBUTION,
        maxZoom = 19,
    )

    /**
     * NONE returns an empty list, so no base tiles are requested.
     */
    override fun layersFor(mode: BaseMap): List<RasterLayerSpec> = when (mode) {
        BaseMap.NONE -> emptyList()
        BaseMap.NORMAL -> listOf(osm)
        BaseMap.SATELLITE -> listOf(esriImagery)
        BaseMap.HYBRID -> listOf(esriImagery, esriReference)
    }
}
