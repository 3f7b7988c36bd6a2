/*
 * Adapts a Firestore QuerySnapshot flow into reward-claim lists by collecting the upstream through
 * a RewardClaimsCollector that wraps the downstream collector.
 */
package com.example.data.repository

import com.example.data.model.RewardClaim
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RewardClaimsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<RewardClaim>> {
    override suspend fun collect(collector: FlowCollector<List<RewardClaim>>) {
        upstream.collect(RewardClaimsCollector(collector))
    }
}
