/*
 * Runs a social action, posts a success or failure message to the view model's events, then clears
 * the busy marker and reloads social data.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class SocialActionTask(
    private val work: suspend () -> Result<*>,
    private val viewModel: PulseBlitzViewModel,
    private val doneMessage: String,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val result = work()
        if (result.isSuccess) viewModel._events.tryEmit(doneMessage)
        result.exceptionOrNull()?.let {
            viewModel._events.tryEmit(it.localizedMessage ?: "Something went wrong. Try again.")
        }
        // Cleared after success and failure alike, before the reload.
        viewModel._busyActionId.value = null

        viewModel.loadSocial()
    }
}
