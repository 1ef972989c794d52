/*
 * A first-in queue of APM event JSON in one table: insert appends a row, query reads every row by
 * id, and delete empties the table. Each call runs CREATE TABLE IF NOT EXISTS first.
 */
package com.galravex.lib.db.track

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.galravex.lib.db.GmDatabaseHelper

/** APM events queued while the APM module has no upload credentials yet. */
object TrackLogSql {
    private fun db(): SQLiteDatabase = GmDatabaseHelper.getDatabase().apply {
        execSQL("CREATE TABLE IF NOT EXISTS track_log (id INTEGER PRIMARY KEY AUTOINCREMENT, param_json TEXT)")
    }

    @Synchronized
    fun insert(json: String) {
        db().insert("track_log", null, ContentValues().apply { put("param_json", json) })
    }

    /** Oldest first. */
    @Synchronized
    fun query(): List<TrackLogEntity> =
        db().query("track_log", arrayOf("id", "param_json"), null, null, null, null, "id").use {
            // Moves the cursor one row per list index, and a null param_json becomes an empty
            // string.
            List(it.count) { _ -> it.moveToNext(); TrackLogEntity(it.getLong(0), it.getString(1) ?: "") }
        }

    @Synchronized
    fun delete() {
        // Clears every row, including any inserted after the last query.
        db().delete("track_log", null, null)
    }
}
