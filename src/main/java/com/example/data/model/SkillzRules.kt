package com.example.data.model

object SkillzRules {
    /**
     * Level 1 runs 20 s with pass score 160, and level 10 runs 65 s with pass score 520.
     */
    const val LEVELS = 10
    /** Level 1 lasts 20 s; each further level adds 5 s. */
    fun durationMs(level: Int): Long = 20_000L + (level - 1).toLong() * 5_000L
    /** Eight points per second of the level's duration. */
    fun passScore(level: Int): Int = ((8L * durationMs(level)) / 1000L).toInt()
}
