/*
 * Saves the coordinate system definition through the view model's systems store and passes the
 * returned Long to onDone. If save throws, onDone is not called.
 */
package com.lanmevan.app

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef

class SaveCoordinateSystemAction(
    private val onDone: (Long) -> Unit,
    private val viewModel: WorkspaceViewModel,
    private val def: CoordinateSystemDef,
) {
    suspend operator fun invoke() {
        onDone(viewModel.systems.save(def))
    }
}
