/*
 * Holds one tile's index, kind, spawn id and expiry time; the defaults describe an empty tile.
 */
package com.example.ui.viewmodel

data class PulseTile(
    val index: Int,
    val kind: TileKind = TileKind.EMPTY,
    val spawnId: Int = 0,
    val expiresAtMs: Long = 0L
)
