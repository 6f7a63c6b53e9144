package com.lanmevan.app.chc

/** Battery reading for a CHC receiver. Null means not available / unknown. */
data class BatteryStatus(
    val battery1Percent: Int? = null,
    val battery2Percent: Int? = null,
) {
    /**
     * Both percentages are null, so neither battery reading is available.
     */
    companion object {
        val UNKNOWN = BatteryStatus()
    }
}
