/*
 * Forwards each integer it is invoked with to the view model's startSkillz, unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.PulseBlitzViewModel

internal class StartSkillzFunction(
    private val viewModel: PulseBlitzViewModel
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        viewModel.startSkillz(p1)
    }
}
