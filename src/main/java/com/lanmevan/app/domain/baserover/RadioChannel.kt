package com.lanmevan.app.domain.baserover

/** One selectable radio channel, with its frequency. */
data class RadioChannel(val number: Int, val frequencyMHz: Double)
