package com.lanmevan.app

import com.lanmevan.app.bluetooth.ReceiverConnection

import kotlinx.coroutines.flow.FlowCollector

/**
 * A sentence from a superseded link is dropped silently, so late output from an old connection
 * never reaches onReceiverLine.
 */
internal class ReceiverSentenceCollector(
    private val viewModel: SurveyViewModel,
) : FlowCollector<ReceiverConnection.ReceivedSentence> {
    override suspend fun emit(value: ReceiverConnection.ReceivedSentence) {
        // Sentences are tagged with the link generation that produced them;
        // only those of the current link are processed.
        if (value.generation == viewModel.receiver.observationGeneration) {
            viewModel.onReceiverLine(value.sentence)
        }
    }
}
