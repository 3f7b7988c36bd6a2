/*
 * Wraps the view model's claimChallenge as a function value that forwards each given daily
 * challenge definition unchanged.
 */
package com.example.ui.screens

import com.example.data.model.DailyChallengeDefinition
import com.example.ui.viewmodel.PulseBlitzViewModel

internal class ClaimChallengeFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<DailyChallengeDefinition, Unit> {
    override fun invoke(p1: DailyChallengeDefinition) {
        viewModel.claimChallenge(p1)
    }
}
