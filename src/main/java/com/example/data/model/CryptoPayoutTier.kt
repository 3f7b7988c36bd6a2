/*
 * Immutable value: id, integer gem cost, integer amount and display string.
 */
package com.example.data.model

data class CryptoPayoutTier(
    val id: String,
    val gemCost: Int,
    val amountHundredths: Int,
    val displayXl1: String
)
