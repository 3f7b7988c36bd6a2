/*
 * Plain value for one scheduled target and its millisecond time window.
 */
package com.example.data.model

data class PlannedTarget(
    val spawnId: Int,
    val index: Int,
    val kind: String,
    val atMs: Long,
    val expiresAtMs: Long
)
