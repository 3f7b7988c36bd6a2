package com.example.data.model

/** Planned targets for a run session, with its duration, mode and optional level. */
data class RunChallenge(
    val sessionId: String,
    val plan: List<PlannedTarget>,
    val durationMs: Long = 20000L,
    val mode: String = "blitz",
    val level: Int? = null,
)
