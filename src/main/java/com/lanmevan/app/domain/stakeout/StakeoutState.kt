/*
 * Names three stake-out outcomes, each paired with a readable label string.
 */
package com.lanmevan.app.domain.stakeout

enum class StakeoutState(val label: String) {
    NOT_STAKED("Not staked"),
    STAKED("Staked"),
    QC_FAILED("QC failed")
}
