/*
 * Stored values of the Cloud Firestore replacement (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt): String, Long, Double, Boolean, List, Map,
 * Timestamp and null. Writes are copied into these types; reads compare them as Firestore orders
 * them (null < Boolean < number < Timestamp < String < List < Map).
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp

internal fun normalizeFields(data: Map<String, Any?>): Map<String, Any?> =
    data.mapValues { (_, value) -> normalizeValue(value) }

internal fun normalizeValue(value: Any?): Any? =
    when (value) {
        null, is String, is Long, is Double, is Boolean, is Timestamp -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is List<*> -> value.map(::normalizeValue)
        is Map<*, *> -> value.entries.associate { (key, item) ->
            require(key is String) { "Map keys must be strings: $key" }
            key to normalizeValue(item)
        }
        else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }

internal fun typeOrder(value: Any?): Int =
    when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }

internal fun compareStored(a: Any?, b: Any?): Int {
    val byType = typeOrder(a).compareTo(typeOrder(b))
    if (byType != 0) return byType
    return when {
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        a is List<*> && b is List<*> ->
            a.zip(b).map { (x, y) -> compareStored(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
        a == b -> 0
        else -> a.toString().compareTo(b.toString())
    }
}
