package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Matches values that are Firestore exceptions.
 */
private object FirestoreExceptionFilter : (Any?) -> Boolean {
  /**
   * A null value never matches, because is-checks are false for null.
   */
  override fun invoke(error: Any?): Boolean = error is FirebaseFirestoreException
}
