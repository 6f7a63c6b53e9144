/*
 * Passes each string to the view model's postMessage, dropping empty and whitespace-only values.
 */
package com.lanmevan.app

import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(
    private val viewModel: WorkspaceViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) viewModel.postMessage(value)
    }
}
