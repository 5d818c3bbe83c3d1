package de.jw69.todo

// A share link for a list.
data class ShareLink(
    val listId: String,
    val permission: String,
    val createdAt: String,
    val expiresAt: String,
    val redeemCount: Int,
    val lastRedeemedAt: String,
    val revoked: Boolean
)
