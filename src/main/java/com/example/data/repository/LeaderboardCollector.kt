/*
 * Turns each Firestore query snapshot into a list of leaderboard entries and forwards that list to
 * the wrapped collector, one list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.LeaderboardEntry
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class LeaderboardCollector(
    private val downstream: FlowCollector<List<LeaderboardEntry>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills server timestamps that are still pending with a local estimate rather
        // than null.
        val list = value.toObjects(LeaderboardEntry::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(list)
    }
}
