/*
 * Wraps the view model's redeemReward as a one-argument function value that hands each vault
 * reward item straight through.
 */
package com.example.ui.screens

import com.example.data.model.VaultRewardItem
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class RedeemRewardFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<VaultRewardItem, Unit> {
    override fun invoke(p1: VaultRewardItem) {
        viewModel.redeemReward(p1)
    }
}
