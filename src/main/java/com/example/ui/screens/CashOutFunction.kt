/*
 * Exposes the view model's cashOut as a no-argument function value for callers.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class CashOutFunction(
    private val viewModel: PulseBlitzViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cashOut()
    }
}
