/*
 * Immutable value holding one tap's atMs, index and spawnId; equality compares all three fields.
 */
package com.example.data.model

data class RunTap(val atMs: Long, val index: Int, val spawnId: Int)
