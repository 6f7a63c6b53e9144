/*
 * Record of uncertainty blocks: running count, last payload size, time and outcome text.
 */
package com.lanmevan.app.chc

data class UncertaintyEvidence(val count: Long, val at: Long, val bytes: Int, val result: String)
