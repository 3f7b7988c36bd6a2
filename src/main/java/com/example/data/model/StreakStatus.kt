/*
 * Immutable snapshot combining a streak day count, whether today was played, risk and
 * saver-coverage flags, and the saver count.
 */
package com.example.data.model

data class StreakStatus(
    val days: Long,
    val playedToday: Boolean,
    val atRisk: Boolean,
    val saverWillCover: Boolean,
    val savers: Long,
)
