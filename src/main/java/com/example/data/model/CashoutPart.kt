/*
 * Immutable value grouping points, an integer multiplier and an amount.
 */
package com.example.data.model

data class CashoutPart(
    val points: Long,
    val multiplier: Int,
    val amountMillionths: Long
)
