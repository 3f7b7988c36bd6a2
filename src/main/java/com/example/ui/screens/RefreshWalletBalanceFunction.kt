/*
 * Forwards a string, then a reward network, to the view model's refreshWalletBalance as a
 * two-argument function value.
 */
package com.example.ui.screens

import com.example.data.web3.RewardNetwork
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class RefreshWalletBalanceFunction(
    private val viewModel: PulseBlitzViewModel
) : Function2<String, RewardNetwork, Unit> {
    override fun invoke(p1: String, p2: RewardNetwork) {
        viewModel.refreshWalletBalance(p1, p2)
    }
}
