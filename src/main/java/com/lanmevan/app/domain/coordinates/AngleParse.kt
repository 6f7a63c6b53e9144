package com.lanmevan.app.domain.coordinates

/** Result of parsing an angle entry: a signed decimal-degree value, or a reason it couldn't be parsed. */
sealed interface AngleParse {
    /** A successfully parsed angle, as a signed decimal-degree value. */
    data class Ok(val degrees: Double) : AngleParse
    /** A parse failure, with a human-readable reason. */
    data class Err(val message: String) : AngleParse
}
