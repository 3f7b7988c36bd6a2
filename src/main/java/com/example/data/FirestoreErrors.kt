package com.example.data

import android.util.Log

/** The kind of Firestore read that failed. */
enum class OperationType {
    GET,
    LIST
}

/** Reports a failed Firestore listener with its operation and path. */
fun handleFirestoreError(error: Exception, operationType: OperationType, path: String) {
    Log.e("Firestore", "$operationType $path failed", error)
}
