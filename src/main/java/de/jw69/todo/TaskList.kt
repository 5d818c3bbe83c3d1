package de.jw69.todo

/**
 * Eine Aufgabenliste.
 *  - [cid] ist ohne Angabe gleich [id].
 *  - [groupCid] = Gruppen-cid, falls die Liste zu einer Gruppe gehoert.
 */
data class TaskList(
    val id: String,
    val name: String,
    val color: String?,
    val ownerId: String,
    val revision: Int,
    val updatedAt: String,
    val cid: String = id,
    val sortMode: String = "due",
    val icon: String? = null,
    val ownerName: String? = null,
    val ownerEmail: String? = null,
    val groupCid: String? = null,
    // Sortierposition der Liste.
    val pos: Int = 0,
)
