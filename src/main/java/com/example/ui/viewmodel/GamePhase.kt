/*
 * Round phases; ArenaGameState starts in IDLE by default.
 */
package com.example.ui.viewmodel

enum class GamePhase {
    IDLE,
    PLAYING,
    SUMMARY
}
