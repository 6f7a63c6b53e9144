package com.lanmevan.app.domain.baserover

import com.lanmevan.app.domain.survey.SolutionLevel

/**
 * State shown on the Rover Mode screen.
 *
 * Every state is derived from measured data (connected device, the receiver's
 * own reported solution, and whether corrections have been seen lately) rather
 * than from whichever mode the user selected. [label] is the text for the state.
 */
enum class RoverStatus(val label: String, val level: SolutionLevel) {
    /**
     * level only sets display severity. SEARCHING, RECEIVING and RTK_FLOAT share MEDIUM, so level
     * alone cannot tell them apart.
     */
    NOT_CONFIGURED("NOT CONFIGURED", SolutionLevel.NONE),
    SEARCHING("SEARCHING FOR CORRECTIONS", SolutionLevel.MEDIUM),
    RECEIVING("RECEIVING CORRECTIONS", SolutionLevel.MEDIUM),
    RTK_FLOAT("RTK FLOAT", SolutionLevel.MEDIUM),
    RTK_FIXED("RTK FIXED", SolutionLevel.GOOD),
    NO_CORRECTIONS("NO CORRECTIONS", SolutionLevel.POOR),
    DISCONNECTED("DISCONNECTED", SolutionLevel.POOR),
}
