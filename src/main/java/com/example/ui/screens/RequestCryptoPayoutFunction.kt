/*
 * Exposes the view model's requestCryptoPayout as a two-argument function value, forwarding the
 * payout tier first and the reward network second, unchanged.
 */
package com.example.ui.screens

import com.example.data.model.CryptoPayoutTier
import com.example.data.web3.RewardNetwork
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class RequestCryptoPayoutFunction(
    private val viewModel: PulseBlitzViewModel
) : Function2<CryptoPayoutTier, RewardNetwork, Unit> {
    override fun invoke(p1: CryptoPayoutTier, p2: RewardNetwork) {
        viewModel.requestCryptoPayout(p1, p2)
    }
}
