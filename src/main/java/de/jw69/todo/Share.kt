/*
 * Holds one user's access to a list, with the permission as plain text.
 */
package de.jw69.todo

data class Share(
    val listId: String,
    val userId: String,
    val permission: String,
    val displayName: String = ""
)
