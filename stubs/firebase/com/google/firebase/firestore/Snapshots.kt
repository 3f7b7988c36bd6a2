/*
 * Replacement for Cloud Firestore's Kotlin snapshot flows (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt): each emits the current state when collected and
 * again after every change that touches it.
 */
package com.google.firebase.firestore

import kotlinx.coroutines.flow.Flow

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    firestore.observe({ it == path }) { snapshot() }

fun Query.snapshots(): Flow<QuerySnapshot> =
    firestore.observe({ parentOf(it) == collectionPath }) { snapshot() }
