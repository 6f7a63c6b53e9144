/*
 * Drawing callback that keeps the stakeout, the current station and endpoint, the station list and
 * three colours, and forwards them to drawLineStakeout with the DrawScope it is invoked on.
 */
package com.lanmevan.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lanmevan.app.domain.stakeout.LineEndpoint
import com.lanmevan.app.domain.stakeout.LineStakeout
import com.lanmevan.app.domain.stakeout.LineStation

internal class LineStakeoutDrawLambda(
    private val stakeout: LineStakeout?,
    private val station: LineStation?,
    private val endpoint: LineEndpoint?,
    private val strokeColor: Long,
    private val stations: List<LineStation>,
    private val pointColor: Long,
    private val guideColor: Long,
) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        // The DrawScope goes last, and the nullable values are passed through without checks here.
        drawLineStakeout(stakeout, station, endpoint, strokeColor, stations, pointColor, guideColor, p1)
    }
}
