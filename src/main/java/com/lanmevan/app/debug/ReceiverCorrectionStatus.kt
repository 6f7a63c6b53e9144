package com.lanmevan.app.debug

/** Correction data status at the receiver. */
enum class ReceiverCorrectionStatus {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal-based
     * comparisons.
     */
    UNKNOWN,
    RECEIVING,
    USED;
}
