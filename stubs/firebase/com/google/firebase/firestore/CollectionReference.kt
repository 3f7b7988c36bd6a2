/*
 * Replacement for Cloud Firestore's collection reference (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt).
 */
package com.google.firebase.firestore

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    val path: String,
) : Query(firestore, path) {

    val id: String
        get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}
