package com.lanmevan.app.domain.cogo

/** Result of a CAD operation that can fail with a human reason. */
sealed interface CogoResult<out T> {
    /** The value when this is [Ok], otherwise null. */
    val okValue: T?
        get() = (this as? Ok)?.value

    /** The reason when this is [Err], otherwise null. */
    val errorReason: String?
        get() = (this as? Err)?.reason

    data class Ok<T>(val value: T) : CogoResult<T>
    /**
     * Typed as Nothing so a single Err fits any CogoResult<T> through the out variance.
     */
    data class Err(val reason: String) : CogoResult<Nothing>
}
