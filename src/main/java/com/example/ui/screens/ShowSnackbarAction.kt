/*
 * Holds one fixed message and shows it on the snackbar host when run as a suspending block in a
 * coroutine scope.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ShowSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        snackbarHostState.showSnackbar(msg)
    }
}
