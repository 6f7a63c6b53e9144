/*
 * Snapshot of two RMS readings, each null when rejected, with their timestamp.
 */
package com.lanmevan.app.chc

data class ChcUncertainty(val hrmsM: Double?, val vrmsM: Double?, val at: Long)
