/*
 * Replacement for Cloud Firestore's exception (outside code that is not served: a small working
 * replacement, see FirebaseFirestore.kt).
 */
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}
