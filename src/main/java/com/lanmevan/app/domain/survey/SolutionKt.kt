@file:JvmName("SolutionKt")

package com.lanmevan.app.domain.survey

import com.lanmevan.app.nmea.FixQuality

/** Map a raw NMEA [FixQuality] to the set the domain speaks of */
fun FixQuality.toSolution(): Solution = when (this) {
    FixQuality.RTK_FIXED -> Solution.RTK_FIXED
    FixQuality.RTK_FLOAT -> Solution.RTK_FLOAT
    FixQuality.DGPS_FIX -> Solution.DGPS
    FixQuality.GPS_FIX -> Solution.GPS_FIX
    FixQuality.INVALID -> Solution.NO_FIX
    // None of these is a solution suitable for surveying.
    FixQuality.PPS_FIX -> Solution.OTHER
    FixQuality.ESTIMATED -> Solution.OTHER
    FixQuality.MANUAL -> Solution.OTHER
    FixQuality.SIMULATION -> Solution.OTHER
    FixQuality.UNKNOWN -> Solution.OTHER
}
