/*
 * Exposes the view model's verifyWalletOwnership as a no-argument function value that callers can
 * invoke directly.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class VerifyWalletOwnershipFunction(
    private val viewModel: PulseBlitzViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.verifyWalletOwnership()
    }
}
