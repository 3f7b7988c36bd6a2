/*
 * Immutable challenge data: texts, integer target, gem reward and a DailyChallengeMetric.
 */
package com.example.data.model

data class DailyChallengeDefinition(
    val id: String,
    val title: String,
    val description: String,
    val targetValue: Int,
    val gemReward: Int,
    val metric: DailyChallengeMetric
)
