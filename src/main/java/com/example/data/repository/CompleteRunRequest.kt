/*
 * Builds a JSON request from a finished run's taps and the session ID, posts it to the
 * run-completion endpoint, and maps the reply into a RoundSyncSummary. Calls go through the passed
 * repository's api, not through the receiver.
 */
package com.example.data.repository

import com.example.data.model.RoundSyncSummary
import com.example.data.model.RunTap
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GameRepository.completeRunRequest(
    taps: List<RunTap>,
    repository: GameRepository,
    sessionId: String,
): RoundSyncSummary {
    // Each tap becomes an object with atMs, index and spawnId, in list order; an empty list sends
    // an empty array.
    val tapArray = JSONArray()
    taps.forEach { tap ->
        tapArray.put(
            JSONObject()
                .put("atMs", tap.atMs)
                .put("index", tap.index)
                .put("spawnId", tap.spawnId),
        )
    }

    val payload = JSONObject()
        .put("sessionId", sessionId)
        .put("taps", tapArray)
    val result = repository.api.post("v1/runs/complete", payload)
    // The streak, season and skillz objects are optional; when one is absent, its fields fall back
    // to 0, false or null.
    val streak = result.optJSONObject("streak")
    val season = result.optJSONObject("season")
    // A missing score, maxCombo, gemsEarned or isNewPersonalBest makes getInt or getBoolean throw.
    // A badge that is empty or the text "null" becomes null. A missing mode becomes "blitz". A
    // null or missing unlockedLevel stays null.
    return RoundSyncSummary(
        score = result.getInt("score"),
        maxCombo = result.getInt("maxCombo"),
        gemsEarned = result.getInt("gemsEarned"),
        isNewPersonalBest = result.getBoolean("isNewPersonalBest"),
        streakDays = streak?.optInt("current") ?: 0,
        streakCounted = streak?.optBoolean("counted") ?: false,
        streakBonusPoints = streak?.optInt("bonusPoints") ?: 0,
        streakBadge = streak?.optString("badge")?.takeIf { it.isNotEmpty() && it != "null" },
        streakUsedSaver = streak?.optBoolean("usedSaver") ?: false,
        seasonBest = season?.optLong("seasonBest") ?: 0,
        isNewSeasonBest = season?.optBoolean("isNewSeasonBest") ?: false,
        mode = result.optString("mode", "blitz"),
        skillzLevel = result.optJSONObject("skillz")?.optInt("level"),
        skillzPassScore = result.optJSONObject("skillz")?.optInt("passScore") ?: 0,
        skillzPassed = result.optJSONObject("skillz")?.optBoolean("passed") ?: false,
        skillzUnlockedLevel = result.optJSONObject("skillz")
            ?.let { if (it.isNull("unlockedLevel")) null else it.optInt("unlockedLevel") },
        skillzBest = result.optJSONObject("skillz")?.optLong("best") ?: 0,
        isNewLevelBest = result.optJSONObject("skillz")?.optBoolean("isNewLevelBest") ?: false,
    )
}
