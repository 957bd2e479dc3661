/*
 * Stores string key/value pairs in a single SQLite table keyed by key, with write-ahead logging
 * and FULL synchronous mode set before use. put replaces any existing row for the same key, and
 * delete removes a row by exact key. list returns the values whose key starts with a literal
 * prefix, in ascending key order.
 */
package com.telneria.quarero

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class TelemetryOutboxDatabase(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    private companion object {
        const val TABLE = "telemetry_outbox"
        const val DATABASE_NAME = "quarero-telemetry.db"
        const val DATABASE_VERSION = 1
    }

    init {
        // Must run in the constructor, before the database is first opened.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // onConfigure runs on every open, so each connection trades write speed for durability.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)",
        )
    }

    /**
     * Empty, so raising the version would leave the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun put(key: String, value: String) {
        writableDatabase.beginTransaction()
        try {
            val row = ContentValues().apply {
                put("key", key)
                put("value", value)
            }
            val written = writableDatabase.insertWithOnConflict(
                TABLE,
                null,
                row,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // A -1 result throws before the transaction is marked successful, so endTransaction
            // rolls it back.
            if (written == -1L) throw IllegalStateException("telemetry outbox insert failed")
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun delete(key: String) {
        writableDatabase.delete(TABLE, "key = ?", arrayOf(key))
    }

    fun list(prefix: String): List<String> {
        // Backslash is escaped first so the escapes added for % and _ are not doubled. For
        // example, "a_b" becomes "a\_b%" and matches only keys starting with the literal "a_b".
        val pattern = prefix.replace("\\", "\\\\").replace("%", "\\%")
            .replace("_", "\\_") + "%"
        readableDatabase.query(
            TABLE,
            arrayOf("value"),
            "key LIKE ? ESCAPE '\\'",
            arrayOf(pattern),
            null,
            null,
            "key ASC",
        ).use { rows ->
            val result = mutableListOf<String>()
            while (rows.moveToNext()) {
                result += rows.getString(0)
            }
            return result
        }
    }
}
