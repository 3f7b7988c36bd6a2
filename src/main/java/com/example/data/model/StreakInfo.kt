/*
 * Holds streak counters mapped from Firestore; every property has a default, so Kotlin generates
 * the no-argument constructor that Firestore's object mapper requires.
 */
package com.example.data.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Document fields with no matching property are skipped during mapping instead of triggering a
 * warning.
 */
@IgnoreExtraProperties
data class StreakInfo(
    val current: Long = 0,
    val best: Long = 0,
    val lastDay: String = "",
    val savers: Long = 0,
)
