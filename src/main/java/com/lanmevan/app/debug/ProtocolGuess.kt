/*
 * Result of ProtocolClassifier.classify: EMPTY means zero-length input, and the two UNKNOWN values
 * split on whether the bytes are printable ASCII.
 */
package com.lanmevan.app.debug

enum class ProtocolGuess { NMEA, RTCM3, UNKNOWN_TEXT, UNKNOWN_BINARY, EMPTY }
