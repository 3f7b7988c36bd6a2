/*
 * Replacement for Cloud Firestore (com.google.firebase:firebase-firestore, not served here):
 * outside code that is not served, so a small working replacement. Each database id has one
 * in-memory store of documents keyed by path; reads, queries and live snapshot flows see every
 * write at once. Writes come from the game-server stand-in, possibly from its own threads, so every
 * access goes through one lock per store.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

class FirebaseFirestore private constructor() {

    private val lock = Any()
    private val documents = TreeMap<String, Map<String, Any?>>()
    // Each listener is told the path of a changed document, or null when everything may have changed.
    private val listeners = LinkedHashSet<(String?) -> Unit>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Empties this database's store; open snapshot flows see the empty state. */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) {
            documents.clear()
            listeners.toList().forEach { it(null) }
        }
        return Tasks.forResult(null)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { documents[path] }

    /** The documents directly inside the collection, in document id order. */
    internal fun readCollection(collectionPath: String): List<DocumentSnapshot> = synchronized(lock) {
        documents.filterKeys { parentOf(it) == collectionPath }
            .map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }
    }

    /** Replaces the document with what [change] makes of it (null deletes it), atomically. */
    internal fun edit(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(lock) {
            val current = documents[path]
            val next = change(current)
            if (next == current) return
            if (next == null) documents.remove(path) else documents[path] = next
            listeners.toList().forEach { it(path) }
        }
    }

    /**
     * A flow that emits [read] at once and again after each change to a path that [touches]; a
     * slow collector gets the latest state.
     */
    internal fun <T> observe(touches: (String) -> Boolean, read: () -> T): Flow<T> = callbackFlow {
        val listener: (String?) -> Unit = { changed ->
            if (changed == null || touches(changed)) trySend(read())
        }
        synchronized(lock) {
            listeners.add(listener)
            trySend(read())
        }
        awaitClose { synchronized(lock) { listeners.remove(listener) } }
    }.buffer(Channel.CONFLATED)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(databaseId: String): FirebaseFirestore =
            instances.getOrPut(databaseId) { FirebaseFirestore() }
    }
}

internal fun parentOf(path: String): String = path.substringBeforeLast('/', "")
