/*
 * Replacement for Cloud Firestore's document reference (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt). Writes complete at once.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String,
) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val fields = normalizeFields(data)
        firestore.edit(path) { fields }
        return Tasks.forResult(null)
    }

    /** Replaces the given top-level fields of an existing document; fails when it is missing. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val fields = normalizeFields(data)
        var found = false
        firestore.edit(path) { current ->
            found = current != null
            current?.plus(fields)
        }
        return if (found) {
            Tasks.forResult(null)
        } else {
            Tasks.forException(
                FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            )
        }
    }

    fun delete(): Task<Void> {
        firestore.edit(path) { null }
        return Tasks.forResult(null)
    }

    internal fun snapshot(): DocumentSnapshot = DocumentSnapshot(id, firestore.read(path))
}
