package com.lanmevan.app.bluetooth

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Run the reader and writer as two coroutines on [Dispatchers.IO]. When
 * one of them finishes, the other is cancelled.
 *
 * Returns the first failure reason recorded by either side, or "socket
 * closed" if neither side reported one.
 */
internal suspend fun CoroutineScope.runIo(
    sock: BluetoothSocket,
    connection: ReceiverConnection,
): String {
    // Both jobs may fail; compareAndSet from null keeps only the first reason recorded.
    val failureReason = AtomicReference<String?>(null)
    val input = sock.inputStream
    val output = sock.outputStream

    val readerJob = launch(Dispatchers.IO) { reader(connection, input, failureReason) }
    val writerJob = launch(Dispatchers.IO) {
        try {
            connection.writeLoop(output)
        } catch (io: IOException) {
            failureReason.compareAndSet(null,
                "Bluetooth write interrupted (${io.javaClass.simpleName})")
        } finally {
            // Close the socket so a read blocked on the other side returns.
            connection.closeSocketNow()
        }
    }

    // Whichever job ends first cancels the other.
    readerJob.invokeOnCompletion { writerJob.cancel() }
    // The cancel calls are idempotent, so having both handlers fire when the jobs end together is
    // harmless.
    writerJob.invokeOnCompletion { readerJob.cancel() }
    // Waits for both jobs, so the cancelled side has also finished before the reason is read.
    joinAll(readerJob, writerJob)

    return failureReason.get() ?: "socket closed"
}
