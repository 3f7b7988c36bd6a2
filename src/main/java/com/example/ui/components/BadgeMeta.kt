/*
 * Holds the id, label, icon and accent color that define how one badge is drawn.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class BadgeMeta(
    val id: String, 
    val label: String, 
    val icon: ImageVector, 
    val accent: Color
)
