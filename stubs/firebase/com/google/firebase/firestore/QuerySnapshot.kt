/*
 * Replacement for Cloud Firestore's query snapshot (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt).
 */
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean
        get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(
        clazz: Class<T>,
        serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    ): List<T> = documents.mapNotNull { it.toObject(clazz, serverTimestampBehavior) }
}
