/*
 * Replacement for Cloud Firestore's @ServerTimestamp (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt): a property without a value reads as now when read
 * with ServerTimestampBehavior.ESTIMATE.
 */
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ServerTimestamp
