/*
 * Replacement for Cloud Firestore's @IgnoreExtraProperties (outside code that is not served: a
 * small working replacement, see FirebaseFirestore.kt). The replacement always ignores stored
 * fields the class does not declare.
 */
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
