/*
 * Holds one ladder level's duration, pass score, unlocked flag and best score.
 */
package com.example.data.model

data class SkillzLevel(
    val level: Int,
    val durationMs: Long,
    val passScore: Int,
    val unlocked: Boolean,
    val best: Long
)
