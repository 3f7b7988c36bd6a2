/*
 * Mapping of documents into classes for the Cloud Firestore replacement (outside code that is not
 * served: a small working replacement, see FirebaseFirestore.kt). The class is built with its
 * no-argument constructor (a Kotlin class whose parameters all have defaults has one), then each
 * declared field whose name is stored is set by reflection, converted to the field's type: numbers,
 * Boolean, String, Timestamp, lists, and nested maps into nested classes. Fields not stored keep
 * their defaults and stored fields not declared are ignored. A @DocumentId field gets the document
 * id; a @ServerTimestamp field without a value gets now when read with ESTIMATE.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal fun <T> mapToObject(
    data: Map<String, Any?>,
    type: Class<T>,
    documentId: String?,
    behavior: DocumentSnapshot.ServerTimestampBehavior,
): T {
    val target = try {
        type.getDeclaredConstructor().newInstance()
    } catch (e: ReflectiveOperationException) {
        throw RuntimeException("Could not deserialize object. ${type.name} has no usable no-argument constructor", e)
    }
    for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
        val stored = data[field.name]
        val value = when {
            field.isAnnotationPresent(DocumentId::class.java) -> documentId
            stored != null -> convert(stored, field.genericType, behavior, "${type.simpleName}.${field.name}")
            field.isAnnotationPresent(ServerTimestamp::class.java) &&
                behavior == DocumentSnapshot.ServerTimestampBehavior.ESTIMATE -> Timestamp.now()
            else -> null
        } ?: continue
        field.isAccessible = true
        field.set(target, value)
    }
    return target
}

private fun convert(
    value: Any,
    type: Type,
    behavior: DocumentSnapshot.ServerTimestampBehavior,
    where: String,
): Any? {
    fun mismatch(): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert ${value.javaClass.name} to $type ($where)")

    if (type is WildcardType) return convert(value, type.upperBounds[0], behavior, where)
    if (type is ParameterizedType) {
        val raw = type.rawType as Class<*>
        return when {
            List::class.java.isAssignableFrom(raw) && value is List<*> ->
                value.map { item -> item?.let { convert(it, type.actualTypeArguments[0], behavior, where) } }
            Map::class.java.isAssignableFrom(raw) && value is Map<*, *> ->
                value.mapValues { (_, item) -> item?.let { convert(it, type.actualTypeArguments[1], behavior, where) } }
            else -> mismatch()
        }
    }
    if (type !is Class<*>) mismatch()
    return when (type) {
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number ?: mismatch()).toLong()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as? Number ?: mismatch()).toInt()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as? Number ?: mismatch()).toDouble()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: mismatch()
        else -> when {
            type.isInstance(value) -> value
            value is Map<*, *> && !type.isInterface -> {
                @Suppress("UNCHECKED_CAST")
                mapToObject(value as Map<String, Any?>, type, null, behavior)
            }
            else -> mismatch()
        }
    }
}
