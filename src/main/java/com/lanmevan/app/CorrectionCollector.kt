/*
 * Routes each NTRIP correction chunk to the receiver link. Chunks pass through an
 * RtcmMessageExtractor held on the view model. That extractor is replaced whenever the correction
 * session or the receiver observation generation changes. The two Ref.LongRef fields remember
 * which session and generation the extractor was built for, and they persist across calls to emit.
 * GeoMeasure BLE profiles get extracted frames sent on the main dispatcher, but only for chunks
 * that arrived after the current receiver link came up. Other profiles get whole messages sent
 * through sendCorrections when correction framing is set. Both paths tell connection diagnostics
 * whether the chunk completed anything.
 */
package com.lanmevan.app

import android.util.Log

import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.chc.RtcmMessageExtractor
import com.lanmevan.app.ntrip.NtripClient

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class CorrectionCollector(
    private val viewModel: SurveyViewModel,
    private val session: Ref.LongRef,
    private val receiverGeneration: Ref.LongRef,
) : FlowCollector<NtripClient.CorrectionChunk> {
    override suspend fun emit(value: NtripClient.CorrectionChunk) {
        // Drop chunks from a correction session that is no longer current.
        if (value.session != viewModel.ntrip.sessionSerial) return
        val chunk = value.bytes

        // The extractor is reset whenever the correction session or the
        // receiver link changes, so a partial message never carries over.
        val observationGeneration = viewModel.receiver.observationGeneration
        // Example: if the refs hold session 3 and generation 7, a chunk from session 4 (or a link
        // now at generation 8) gets a fresh extractor, and the refs are updated to the new values.
        if (session.element != value.session ||
            receiverGeneration.element != observationGeneration
        ) {
            viewModel.rtcmExtractor = RtcmMessageExtractor()
            session.element = value.session
            receiverGeneration.element = observationGeneration
        }
        // RTCM arrival is recorded for any chunk of the current session, before the GeoMeasure
        // staleness check can drop it.
        viewModel.monitor.onRtcm(System.currentTimeMillis())
        val bluetoothGeoMeasure = viewModel.receiver.profile.value.usesGeoMeasureBle
        if (bluetoothGeoMeasure) {
            val receiverConnectedAt = viewModel.receiver.linkStats.value.connectedSince
            // Chunks received before the current receiver link came up, or
            // from a superseded correction session, are stale: drop them
            // together with the extractor's partial tail.
            val currentReceiverLink =
                viewModel.receiver.state.value is ConnectionState.Connected &&
                    receiverConnectedAt != null &&
                    value.receivedAt >= receiverConnectedAt
            if (!currentReceiverLink || !viewModel.ntrip.isCurrentCorrectionSession(value.session)) {
                viewModel.rtcmExtractor = RtcmMessageExtractor()
                return
            }
            val frames = viewModel.rtcmExtractor.feedFrames(
                chunk = chunk,
                strictHeader = false,
            )
            // A chunk counts as valid only if it completed at least one frame; bytes that are only
            // buffered report false.
            viewModel.connectionDiagnostics.correctionReceived(
                loggedInAt = viewModel.ntrip.stats.value.loggedInSince,
                receivedAt = value.receivedAt,
                valid = frames.isNotEmpty(),
            )
            if (frames.isNotEmpty()) {
                // The gate lambda lets the receiver re-check, while sending, that this correction
                // session is still current.
                withContext(Dispatchers.Main.immediate) {
                    viewModel.receiver.sendGeoMeasureCorrections(
                        frames,
                        value.receivedAt,
                        observationGeneration,
                    ) { viewModel.ntrip.isCurrentCorrectionSession(value.session) }
                }
            }
            // Returning here keeps GeoMeasure chunks out of the message-based feed below, which
            // would otherwise consume the same bytes a second time.
            return
        }
        // The size of messages is logged below as a byte count, so it holds the bytes of the
        // completed RTCM messages rather than a message list.
        val messages = viewModel.rtcmExtractor.feed(chunk)
        viewModel.connectionDiagnostics.correctionReceived(
            loggedInAt = viewModel.ntrip.stats.value.loggedInSince,
            receivedAt = value.receivedAt,
            valid = messages.isNotEmpty(),
        )
        if (messages.isEmpty()) {
            Log.d(
                "LanmeVan-Bridge",
                "Buffered ${chunk.size}B RTCM; no complete message yet (${viewModel.rtcmExtractor.pending}B pending)",
            )
        } else if (
            viewModel.receiver.correctionFraming != null &&
            value.session == viewModel.ntrip.sessionSerial
        ) {
            val wireBytes = viewModel.receiver.sendCorrections(
                messages,
                value.receivedAt,
                observationGeneration,
            )
            // A wire byte count of zero or less means nothing was queued for Bluetooth, and the
            // messages are lost.
            if (wireBytes > 0) {
                Log.i(
                    "LanmeVan-Bridge",
                    "NTRIP caster -> GEO3NEX -> Bluetooth -> receiver: " +
                        "${messages.size}B of whole RTCM as $wireBytes${"B"} " +
                        "on the wire (${viewModel.receiver.correctionFraming})",
                )
            } else {
                Log.w(
                    "LanmeVan-Bridge",
                    "Discarding ${messages.size}B RTCM: Bluetooth correction queue unavailable",
                )
            }
        }
    }
}
