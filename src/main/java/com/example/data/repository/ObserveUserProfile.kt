/*
 * Streams one user's profile document as live updates, turning each snapshot into a UserProfile or
 * into null when the document is missing, and logging listener errors before rethrowing them.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal fun GameRepository.observeUserProfile(userId: String): Flow<UserProfile?> = flow {
    val path = "users/$userId"
    emitAll(
        db.collection("users").document(userId)
            .snapshots()
            .let { profile ->
                profile.map { doc ->
                    if (doc.exists()) {
                        // ESTIMATE fills server timestamps that are still pending with a local
                        // estimate rather than null, so these fields have a value before the write
                        // is confirmed.
                        doc.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    } else {
                        null
                    }
                }
            }
            .catch { error ->
                logFlowErrorIfSignedIn(error, OperationType.GET, path, userId)
                throw error
            }
    )
}
