package de.jw69.todo

// A group of lists.
data class TaskGroup(
    val id: String,
    val name: String,
    val pos: Int,
    val ownerId: String,
    val revision: Int,
    val updatedAt: String,
    // Defaults to `id`.
    val cid: String = id
)
