/*
 * Replacement for Cloud Firestore's @DocumentId (outside code that is not served: a small working
 * replacement, see FirebaseFirestore.kt): the property is filled with the document id.
 */
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class DocumentId
