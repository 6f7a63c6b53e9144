package com.lanmevan.app.bluetooth

/** How outbound correction data is framed. */
enum class CorrectionFraming {
    CHC_FRAMED,
    /**
     * Sends RTCM correction bytes as they are, without CHC framing.
     */
    RAW_RTCM,
}
