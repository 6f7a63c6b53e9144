/*
 * Holds a count, a time, field text and an optional sample string.
 */
package com.lanmevan.app.nmea

data class SentenceEvidence(val count: Long, val at: Long, val fields: String, val sample: String? = null)
