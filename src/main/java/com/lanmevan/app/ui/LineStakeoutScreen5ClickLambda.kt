/*
 * Holds one row's index, the station list and the shared screen state as fields, so that a row can
 * be given a click callback that takes no arguments.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.stakeout.LineStation

/**
 * Click callback that forwards its captured state to [handleRow5Click].
 */
internal class LineStakeoutScreen5ClickLambda(
    private val index: Int,
    private val points: List<LineStation>,
    private val onPick: (() -> Unit) -> Unit,
    private val cache: SnapshotStateMap<Int, Long?>,
    private val selected: MutableState<Int?>,
    private val viewModel: WorkspaceViewModel,
    private val pending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each click reuses the same captured index and state holders; only the values held inside
        // the MutableState and the map can differ between calls.
        handleRow5Click(index, points, onPick, cache, selected, viewModel, pending)
    }
}
