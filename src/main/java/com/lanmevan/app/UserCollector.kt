/*
 * Tells the survey engine about each CORS account change, passing the user's uid, or null when no
 * user is emitted.
 */
package com.lanmevan.app

import com.lanmevan.app.cloud.CloudUser

import kotlinx.coroutines.flow.FlowCollector

class UserCollector(
    private val viewModel: WorkspaceViewModel,
) : FlowCollector<CloudUser?> {
    override suspend fun emit(value: CloudUser?) {
        viewModel.engine.onCorsAccountChanged(value?.uid)
    }
}
