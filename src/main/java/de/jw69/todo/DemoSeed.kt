package de.jw69.todo

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Next free position in [table]: one past the highest pos, or 0 when empty. */
internal fun nextPos(db: SQLiteDatabase, table: String): Int {
    // On an empty table MAX(pos) is NULL, so IFNULL gives -1 and the result is 0. If max pos is 4,
    // it returns 5.
    db.rawQuery("SELECT IFNULL(MAX(pos),-1)+1 FROM $table", null).use {
        return if (it.moveToFirst()) it.getInt(0) else 0
    }
}

/** The string in column [col], or null when the value is NULL. */
internal fun Cursor.optString(col: String): String? =
    if (isNull(getColumnIndexOrThrow(col))) null else getString(getColumnIndexOrThrow(col))
