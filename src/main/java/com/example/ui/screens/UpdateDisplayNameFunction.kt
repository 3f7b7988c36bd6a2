/*
 * Hands each string it receives straight to the view model's updateDisplayName, as a one-argument
 * function.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class UpdateDisplayNameFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.updateDisplayName(p1)
    }
}
