@file:JvmName("MapProviderKt")

package com.lanmevan.app.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a MapLibre style document with one raster source and layer per
 * provider layer for [mode].
 */
fun mapStyleJson(provider: MapProvider, mode: BaseMap): String {
    val sources = JSONObject()
    // The background goes in first so it draws beneath; raster layers follow in provider order,
    // later ones on top.
    val layers = JSONArray()

    // Solid background colour beneath the raster layers.
    layers.put(JSONObject().put("id", "background").put("type", "background")
        .put("paint", JSONObject().put("background-color", "#dde2e8")))

    // When layersFor is empty the style holds only the background.
    for (spec in provider.layersFor(mode)) {
        sources.put(spec.id, JSONObject()
            .put("type", "raster")
            .put("tiles", JSONArray(spec.tileUrls))
            .put("tileSize", spec.tileSize)
            .put("minzoom", spec.minZoom)
            .put("maxzoom", spec.maxZoom)
            .put("attribution", spec.attribution))
        // The prefix keeps a layer id distinct from the background layer's id.
        layers.put(JSONObject().put("id", "layer-${spec.id}").put("type", "raster").put("source", spec.id))
    }
    // MapLibre styles require version 8.
    return JSONObject().put("version", 8).put("name", "GEO3NEX ${mode.label}")
        .put("sources", sources).put("layers", layers).toString()
}
