/*
 * Adapts the view model's blockPlayer to a one-argument function, passing each string straight
 * through unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class BlockPlayerFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.blockPlayer(p1)
    }
}
