package com.lanmevan.app.ui

import android.content.Context
import android.util.Log
import org.maplibre.android.MapLibre

/**
 * Starts the MapLibre engine and the tile client.
 */
internal object MapEngine {

    /**
     * Initialise the engine and install the tile client for [provider]. Returns false only when
     * MapLibre's native library cannot be loaded on this device.
     */
    fun init(context: Context, provider: MapProvider): Boolean =
        try {
            // Only linkage failures are caught (the native library, or a class it needs, cannot be
            // loaded, as on a JVM test runner); any other failure from either call propagates.
            // If getInstance fails, the tile client is never installed.
            MapLibre.getInstance(context)
            MapHttp.install(provider)
            true
        } catch (e: LinkageError) {
            Log.e("LanmeVan-Map", "The map engine's native library is not available on this device", e)
            false
        }
}
