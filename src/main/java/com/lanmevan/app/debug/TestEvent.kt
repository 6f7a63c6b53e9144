package com.lanmevan.app.debug

/** One timestamped text entry. */
data class TestEvent(val at: Long, val text: String)
