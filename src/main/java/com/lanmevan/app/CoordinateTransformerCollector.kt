/*
 * Maps each coordinate system definition from upstream to a new CoordinateTransformer built from
 * it, and passes null through unchanged to the downstream collector.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import kotlinx.coroutines.flow.FlowCollector

class CoordinateTransformerCollector(private val downstream: FlowCollector<CoordinateTransformer?>) : FlowCollector<CoordinateSystemDef?> {
    override suspend fun emit(value: CoordinateSystemDef?) {
        downstream.emit(value?.let { CoordinateTransformer(it) })
    }
}
