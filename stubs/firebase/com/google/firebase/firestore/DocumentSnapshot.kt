/*
 * Replacement for Cloud Firestore's document snapshot (outside code that is not served: a small
 * working replacement, see FirebaseFirestore.kt). Mapping into classes is in ObjectMapping.kt.
 */
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    internal val fields: Map<String, Any?>?,
) {
    /** How a @ServerTimestamp property that has no value yet is read. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? =
        when (val value = get(field)) {
            null, is String -> value as String?
            else -> throw RuntimeException("Field '$field' is not a java.lang.String")
        }

    fun <T> toObject(valueType: Class<T>): T? = toObject(valueType, ServerTimestampBehavior.NONE)

    /** Null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? =
        fields?.let { mapToObject(it, valueType, id, serverTimestampBehavior) }
}
