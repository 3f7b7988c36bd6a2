/*
 * Streams a user's latest payout requests as lists from a live Firestore query, logging listen
 * failures through the repository and then passing them on to the collector.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.PayoutRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal class PayoutRequestsFlowBody(
    private val repository: GameRepository,
    private val userId: String
) {
    suspend fun collect(collector: FlowCollector<List<PayoutRequest>>) {
        // This string only labels logged errors; the query below builds the same path on its own.
        val path = "users/$userId/payout_requests"
        val upstream = repository.db.collection("users").document(userId)
            .collection("payout_requests")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(20L)
            .snapshots()
            .map { snapshot ->
                snapshot.toObjects(PayoutRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }
            .catch { error ->
                repository.logFlowErrorIfSignedIn(error, OperationType.LIST, path, userId)
                // Rethrowing keeps the failure visible downstream; without it the catch would end
                // the flow normally.
                throw error
            }
        collector.emitAll(upstream)
    }
}
