package com.lanmevan.app.bluetooth

import android.os.SystemClock
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal suspend fun ReceiverConnection.runGeoMeasure(
    gatt: GeoMeasureGatt,
    onReady: () -> Unit,
    generation: Ref.LongRef,
    correctionSize: Int,
) {
    val bleSession = GeoMeasureCorrections(
        correctionSize,
        { SystemClock.elapsedRealtime() },
        { time -> delay(time) },
        { bytes -> gatt.write(bytes) },
        { bytes, milliseconds ->
            val now = System.currentTimeMillis()
            // update retries on contention, so timestamp and byte total change together.
            _debugInfo.update { old ->
                old.copy(
                    lastCorrectionTime = now,
                    totalBytesSent = old.totalBytesSent + bytes,
                )
            }
            diagnostics.written(milliseconds)
            onCorrectionsWritten(bytes)
        },
        ::recordBleDrop,
        { message ->
            // Failures reported after the link has gone away are ignored.
            if (gatt.alive) {
                _bleCorrectionError.value = message
                diagnostics.event(message)
                onBleCorrectionFailure()
            }
        },
    )
    bleCorrections = bleSession
    // Clears any error left by an earlier session.
    _bleCorrectionError.value = null
    onReady()
    // Records the observation generation this session started under.
    generation.element = observationGeneration
    try {
        bleSession.run()
        // Once run() returns, the session stays open until cancellation; finally then detaches and
        // closes it.
        awaitCancellation()
    } finally {
        bleCorrections = null
        bleSession.close()
    }
}
