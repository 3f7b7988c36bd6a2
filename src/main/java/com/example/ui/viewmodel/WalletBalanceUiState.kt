package com.example.ui.viewmodel

import com.example.data.web3.OnChainBalanceSnapshot

/**
 * Sealed, so a when over these four states is exhaustive without an else branch.
 */
sealed interface WalletBalanceUiState {

    /** Nothing has been loaded yet. */
    data object Idle : WalletBalanceUiState

    /** A refresh is in flight. */
    data object Loading : WalletBalanceUiState

    /** A balance snapshot is available. */
    data class Ready(val snapshot: OnChainBalanceSnapshot) : WalletBalanceUiState

    /** Loading the balance failed; [message] describes the failure. */
    data class Error(val message: String) : WalletBalanceUiState
}
