/*
 * Passes each integer it is invoked with to the view model's onTileTapped, unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class OnTileTappedFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        viewModel.onTileTapped(p1)
    }
}
