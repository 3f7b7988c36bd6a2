/*
 * Wraps a snapshot flow so that collecting it yields leaderboard entry lists.
 */
package com.example.data.repository

import com.example.data.model.LeaderboardEntry
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LeaderboardFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<LeaderboardEntry>> {
    override suspend fun collect(collector: FlowCollector<List<LeaderboardEntry>>) {
        // Each collect call routes upstream through a new LeaderboardCollector that converts every
        // snapshot.
        upstream.collect(LeaderboardCollector(collector))
    }
}
