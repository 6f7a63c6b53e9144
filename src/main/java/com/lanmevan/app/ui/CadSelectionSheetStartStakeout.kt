/*
 * Packs every argument that startStakeout needs into a no-argument function object, so the start
 * action can be passed anywhere a plain () -> Unit callback is expected. The values are captured
 * when the object is built and forwarded unchanged on each invoke. The sending flag is a
 * MutableState reference, so any change startStakeout makes to it reaches composables that read
 * the same state.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.cad.CadCoordinateConverter
import com.lanmevan.app.domain.cad.CadEntity
import com.lanmevan.app.domain.cad.CadPoint
import com.lanmevan.app.domain.cad.CadPointSelection

private class CadSelectionSheetStartStakeout(
    private val converter: CadCoordinateConverter,
    private val picked: CadPoint,
    private val matching: SurveyPointEntity,
    private val direct: CadPointSelection,
    private val ws: WorkspaceViewModel,
    private val entity: CadEntity,
    private val fileName: String,
    private val pointName: String,
    private val sending: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onStakeout: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        startStakeout(converter, picked, matching, direct, ws, entity, fileName, pointName, sending, onDismiss, onStakeout)
    }
}
