/*
 * Matches an error only if it is a FirebaseFirestoreException; null never matches.
 */
package com.example.ui.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

object FirestoreExceptionFilter : (Any?) -> Boolean {

    override fun invoke(error: Any?) = error is FirebaseFirestoreException
}
