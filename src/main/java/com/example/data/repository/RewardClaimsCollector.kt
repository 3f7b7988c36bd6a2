/*
 * Turns each query snapshot into a list of reward claims and forwards that list downstream,
 * emitting one list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.RewardClaim
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class RewardClaimsCollector(
    private val downstream: FlowCollector<List<RewardClaim>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val list = value.toObjects(RewardClaim::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(list)
    }
}
