/*
 * Turns stored values into display text: balances in millionths of XL1 become truncated amounts,
 * durations and instants become short labels, and streakStatus combines a saved streak with
 * today's UTC day key into display flags.
 */
package com.example.data.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val PRIVATE_PLAYER_TAG = "Private player"

/** Formats a balance in millionths as XL1, truncated to 4 decimals. */
fun formatXl1(millionths: Long): String {
    // The input is read as an unscaled value with scale 6, then DOWN truncates toward zero:
    // 1_234_567 gives 1.2345, and 500_000 gives 0.5000, stripped to 0.5.
    val v = BigDecimal.valueOf(millionths, 6).setScale(4, RoundingMode.DOWN).stripTrailingZeros()
    // Amounts under 0.0001 XL1, such as 50 millionths, truncate to zero and print as "0 XL1".
    val s = if (v.signum() == 0) "0" else v.toPlainString()
    return "$s XL1"
}

/** Converts points to XL1 at 1,000 points per XL1. */
fun pointsToXl1(points: Long): String = formatXl1(1000L * points)

/** e.g. "2d 4h", "13h 5m", "42m", "under a minute". */
fun formatTimeLeft(ms: Long): String {
    if (ms <= 60_000L) return "under a minute"
    // Partial minutes are dropped: 3_000_000_000 ms is 50,000 minutes, which is 34 days, 17 hours
    // and 20 minutes, shown as "34d 17h".
    val totalMin = ms / 60_000L
    val d = totalMin / 1440L
    val h = (totalMin % 1440L) / 60L
    val m = totalMin % 60L
    return when {
        d > 0L -> "${d}d ${h}h"
        h > 0L -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

/** e.g. "14:00 UTC". */
fun formatUtcHour(ms: Long): String {
    val f = SimpleDateFormat("HH:mm 'UTC'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return f.format(Date(ms))
}

fun streakStatus(s: StreakInfo?, todayKey: String = GameCatalog.currentUtcDateKey()): StreakStatus {
    if (s == null || s.lastDay.isEmpty() || s.current <= 0L) {
        return StreakStatus(0L, false, false, false, s?.savers ?: 0L)
    }
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // Both keys parse to UTC midnight, so the difference divides into whole days. An unparseable
    // key yields 99 and falls to the reset branch.
    val gap = try {
        val today = f.parse(todayKey)!!.time
        val last = f.parse(s.lastDay)!!.time
        (today - last) / 86_400_000L
    } catch (_: Throwable) {
        99L
    }
    return when {
        gap <= 0L -> StreakStatus(s.current, playedToday = true, atRisk = false, saverWillCover = false, savers = s.savers)
        // A gap of 1 means only today is missing. A gap of 2 is covered only when a saver exists.
        // Anything longer reports the streak as 0.
        gap == 1L -> StreakStatus(s.current, playedToday = false, atRisk = true, saverWillCover = false, savers = s.savers)
        gap == 2L && s.savers > 0L -> StreakStatus(s.current, playedToday = false, atRisk = true, saverWillCover = true, savers = s.savers)
        else -> StreakStatus(0L, playedToday = false, atRisk = false, saverWillCover = false, savers = s.savers)
    }
}
