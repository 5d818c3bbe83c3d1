package de.jw69.todo

// A task belongs to a List. `cid` defaults to `clientId`, falling back to `id`.
data class Task(
    val id: String,
    val listId: String,
    val title: String,
    val notes: String?,
    val dueDate: String?,
    val reminderAt: String? = null,
    val done: Boolean,
    val doneAt: String?,
    val orderHint: String,
    val revision: Int,
    val clientId: String?,
    val cid: String = clientId ?: id,
)
