/*
 * Pairs a GST reading with the Long time it was taken at.
 */
package com.lanmevan.app.nmea

data class GstSample(val info: GstInfo, val at: Long)
