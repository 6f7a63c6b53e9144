package com.lanmevan.app.bluetooth

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

private suspend fun ReceiverConnection.readerLoop(
    input: InputStream?,
    reason: AtomicReference<String>,
) {
    try {
        readLoop(input!!)
    } catch (exception: IOException) {
        val message = when (exception) {
            is EOFException -> "Receiver stream closed. Receiver power state unknown."
            else -> "Bluetooth read interrupted (${exception.javaClass.simpleName})"
        }
        // Keeps only the first reason; a reason already set is not overwritten.
        reason.compareAndSet(null, message)
    } finally {
        // Runs on every exit, including cancellation and non-IO exceptions.
        closeSocketNow()
    }
}
