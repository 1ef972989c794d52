package com.galravex.lib.db.statistics

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.galravex.lib.db.GmDatabaseHelper

/** The statistics events that could not be sent, per app id, kept until a later init sends them. */
object StatisticsSql {
    private fun db(): SQLiteDatabase = GmDatabaseHelper.getDatabase().apply {
        execSQL("CREATE TABLE IF NOT EXISTS statistics (id INTEGER PRIMARY KEY AUTOINCREMENT, info TEXT, app_id TEXT)")
    }

    @Synchronized
    fun insert(json: String, appId: String?) {
        db().insert("statistics", null, ContentValues().apply {
            put("info", json)
            // A null appId is stored as NULL, and query's "app_id = ?" never matches such rows.
            put("app_id", appId)
        })
    }

    /** The app's events, oldest first. */
    @Synchronized
    fun query(appId: String): List<StatisticsBean>? =
        db().query("statistics", arrayOf("info", "app_id"), "app_id = ?", arrayOf(appId), null, null, "id").use {
            // Reads exactly count rows in id order. The result is an empty list, never null, when
            // the app has none.
            List(it.count) { _ -> it.moveToNext(); StatisticsBean(it.getString(0), it.getString(1)) }
        }

    /** One row of the app's for each info sent, the oldest with that info. */
    @Synchronized
    fun delete(appId: String, infos: List<String>) {
        val db = db()
        // Each info removes only its oldest matching row, e.g. rows 3 and 7 both "x" with infos
        // ["x"] leaves row 7. An info with no row removes nothing.
        for (info in infos) db.delete("statistics", "id = (SELECT MIN(id) FROM statistics WHERE app_id = ? AND info = ?)", arrayOf(appId, info))
    }
}
