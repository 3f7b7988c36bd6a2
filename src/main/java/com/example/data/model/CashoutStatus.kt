/*
 * Immutable value holding four strings, two Long fields and a Boolean.
 */
package com.example.data.model

data class CashoutStatus(
    val id: String,
    val status: String,
    val amountMillionths: Long,
    val scheduledAtMs: Long,
    val needsReview: Boolean,
    val network: String,
    val txHash: String
)
