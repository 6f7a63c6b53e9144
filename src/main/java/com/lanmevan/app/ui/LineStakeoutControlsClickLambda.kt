/*
 * Named click callback that stores one row's index together with the screen state it needs, and on
 * each call hands all of them to handleRow7Click.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.stakeout.LineStation

internal class LineStakeoutControlsClickLambda(
    private val index: Int,
    private val points: List<LineStation>,
    private val onPick: (() -> Unit) -> Unit,
    private val cache: SnapshotStateMap<Int, Long?>,
    private val selected: MutableState<Int?>,
    private val viewModel: WorkspaceViewModel,
    private val pending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go in constructor order, and every click passes the same captured objects.
        handleRow7Click(index, points, onPick, cache, selected, viewModel, pending)
    }
}
