/*
 * Wraps a flow of coordinate system definitions as a flow of transformers. Each collect call
 * collects the upstream flow again, routing every value through CoordinateTransformerCollector.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CoordinateTransformers(private val flow: Flow<CoordinateSystemDef?>) : Flow<CoordinateTransformer?> {
    override suspend fun collect(collector: FlowCollector<CoordinateTransformer?>) {
        flow.collect(CoordinateTransformerCollector(collector))
    }
}
