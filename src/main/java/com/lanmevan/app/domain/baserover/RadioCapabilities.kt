package com.lanmevan.app.domain.baserover

/**
 * Everything the receiver reported it supports, read from it rather than assumed.
 *
 * An empty list means the receiver has not been asked, or did not answer.
 */
data class RadioCapabilities(
    val protocols: List<RadioProtocol> = emptyList(),
    val channels: List<RadioChannel> = emptyList(),
    val formats: List<CorrectionFormat> = emptyList(),
) {
    /** True once the receiver has reported all three lists. */
    val known: Boolean get() = protocols.isNotEmpty() && channels.isNotEmpty() && formats.isNotEmpty()

    /**
     * All three lists are empty, so known is false and errors() rejects any settings checked
     * against it.
     */
    companion object {
        val UNKNOWN = RadioCapabilities()
    }
}
