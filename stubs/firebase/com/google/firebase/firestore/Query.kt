/*
 * Replacement for Cloud Firestore's query (outside code that is not served: a small working
 * replacement, see FirebaseFirestore.kt). As in Firestore, a filter or an ordering on a field
 * leaves out documents without that field, values of different types never match, and numbers
 * compare by value whether stored as Long or Double.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orderings: List<Pair<String, Direction>> = emptyList(),
    private val limitCount: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = normalizeValue(value)
        return with(filters = filters + { data -> data.containsKey(field) && compareStored(data[field], expected) == 0 })
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val bound = normalizeValue(value)
        return with(filters = filters + { data ->
            val stored = data[field]
            stored != null && typeOrder(stored) == typeOrder(bound) && compareStored(stored, bound) >= 0
        })
    }

    fun orderBy(field: String, direction: Direction): Query = with(orderings = orderings + (field to direction))

    fun limit(limit: Long): Query = with(limitCount = limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot {
        val matching = firestore.readCollection(collectionPath).filter { doc ->
            filters.all { it(doc.fields!!) } && orderings.all { (field, _) -> doc.fields!!.containsKey(field) }
        }
        // The sort is stable, so documents that tie stay in document id order.
        val sorted = matching.sortedWith { a, b ->
            orderings.asSequence()
                .map { (field, direction) ->
                    val order = compareStored(a.fields!![field], b.fields!![field])
                    if (direction == Direction.DESCENDING) -order else order
                }
                .firstOrNull { it != 0 } ?: 0
        }
        return QuerySnapshot(sorted.take(limitCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
    }

    private fun with(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orderings: List<Pair<String, Direction>> = this.orderings,
        limitCount: Long = this.limitCount,
    ): Query = Query(firestore, collectionPath, filters, orderings, limitCount)
}
