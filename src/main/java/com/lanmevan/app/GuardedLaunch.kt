/*
 * Runs a suspending workspace operation and turns any failure into a message on the view model's
 * message stream, while letting coroutine cancellation pass through.
 */
package com.lanmevan.app

import android.util.Log

import com.lanmevan.app.data.repo.RepositoryException

import java.util.concurrent.CancellationException

class GuardedLaunch(
    private val block: suspend () -> Unit,
    private val viewModel: WorkspaceViewModel,
) {
    suspend operator fun invoke() {
        try {
            block()
        } catch (exception: CancellationException) {
            // Rethrown so the generic Exception catch below cannot swallow cancellation and the
            // caller's scope still stops.
            throw exception
        } catch (exception: RepositoryException) {
            viewModel._messages.tryEmit(exception.message ?: "That could not be done")
        } catch (exception: Exception) {
            Log.e("LanmeVan-Workspace", "Operation failed", exception)
            viewModel._messages.tryEmit("Something went wrong")
        }
    }
}
