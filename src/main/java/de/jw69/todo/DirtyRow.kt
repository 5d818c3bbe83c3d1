/*
 * Groups one record's kind, ids, deletion flag, timestamp, optional revision and JSON data.
 */
package de.jw69.todo

import org.json.JSONObject

data class DirtyRow(
    val kind: String,
    val cid: String,
    val sid: String?,
    val deleted: Boolean,
    val clientUpdatedAt: String,
    val baseRevision: Int?,
    val data: JSONObject,
)
