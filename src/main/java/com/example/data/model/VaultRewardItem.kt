/*
 * Describes one reward entry with its cost and badge identifier.
 */
package com.example.data.model

data class VaultRewardItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val cost: Int,
    val badgeId: String,
    val earnedOnly: Boolean = false
)
