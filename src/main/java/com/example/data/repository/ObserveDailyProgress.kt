/*
 * Streams one user's daily progress document for a date key. Each Firestore snapshot becomes a
 * DailyProgress, or null when the document does not exist. Listener errors are logged as GET
 * operations on the document path and then rethrown, so collectors still see them.
 */
package com.example.data.repository

import com.example.data.OperationType
import com.example.data.model.DailyProgress
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

suspend fun GameRepository.observeDailyProgress(userId: String, dateKey: String): Flow<DailyProgress?> = flow {
      // This string matches docRef's location and is used only for error logging.
      val path = "users/$userId/daily_progress/$dateKey"
      val docRef = db.collection("users").document(userId).collection("daily_progress").document(dateKey)

      emitAll(
          docRef
            .snapshots()
            .map { snapshot ->
              if (snapshot.exists()) {
                // With ESTIMATE, pending server timestamps read as local estimates instead of
                // null.
                snapshot.toObject(DailyProgress::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
              } else {
                // A missing document emits null and does not end the flow.
                null
              }
            }
            .catch { error ->
              logFlowErrorIfSignedIn(error, OperationType.GET, path, userId)
              throw error
            }
      )
    }
