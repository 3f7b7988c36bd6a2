/*
 * Declares the raw colors for a dark graphite palette and a light daylight palette, which Theme.kt
 * maps onto Material 3 color roles. Every literal is 0xAARRGGBB with alpha FF, so all colors are
 * fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════
//  PREMIUM CORE DARK PALETTE (Titanium Graphite + Champagne Accent)
// ═══════════════════════════════════════════════════════════════════
val GraphiteBg = Color(0xFF0A0A0C)
/**
 * The dark surfaces step up in lightness from the background, with red, green and blue channels
 * 0A, then 12, 1A and 23, so layered containers separate by small increments.
 */
val GraphiteSurface = Color(0xFF121216)
val GraphiteSurfaceVariant = Color(0xFF1A1A20)
val GraphiteSurfaceHigh = Color(0xFF232329)

val Titanium = Color(0xFFC9CDD4)
val TitaniumContainer = Color(0xFF292C32)

val ChampagneGold = Color(0xFFC9A545)
val GoldContainer = Color(0xFF332B19)       // gold tint background

val SignalGreen = Color(0xFF8FB99C)
/**
 * SignalRed is the error color in both the dark and the light scheme.
 */
val SignalRed = Color(0xFFE18B86)
val SignalRedContainer = Color(0xFF3D2224)

val TextPrimary = Color(0xFFE8E9EC)          // Silver White type
val TextSecondary = Color(0xFF96989F)        // Graphite mist gray

/**
 * Theme.kt uses OutlineDark as outline and OutlineSubtle as outlineVariant in the dark scheme
 * only.
 */
val OutlineDark = Color(0xFF41434A)
val OutlineSubtle = Color(0xFF292B31)

// ═══════════════════════════════════════════════════════════════════
//  PREMIUM LIGHT PALETTE (Darkroom Daylight)
// ═══════════════════════════════════════════════════════════════════
val LightBg = Color(0xFFF4F3F0)
/**
 * Pure white, so light-mode cards sit slightly brighter than LightBg.
 */
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE8E7E3)

val LightPrimary = Color(0xFF454950)          // Deep Obsidian Graphite
val LightSecondary = Color(0xFF755A16)
val LightTertiary = Color(0xFF355F44)

val LightTextPrimary = Color(0xFF16171B)
val LightTextSecondary = Color(0xFF54565D)
