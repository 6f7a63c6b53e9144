/*
 * Forwards each emitted nullable Long, null included, to the view model's imagery alignment
 * loader.
 */
package com.lanmevan.app

import kotlinx.coroutines.flow.FlowCollector

class ImageryAlignmentCollector(
    private val viewModel: WorkspaceViewModel,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        viewModel.loadImageryAlignment(value)
    }
}
