/*
 * Groups a friend code, a friends-only flag, blocked user IDs and friend entries into one
 * immutable value.
 */
package com.example.data.model

data class SocialData(
    val friendCode: String,
    val friendsOnly: Boolean,
    val blockedUserIds: List<String>,
    val friends: List<FriendEntry>
)
