/*
 * Keeps Document records in one SQLite table, inserting new ones, updating saved ones by id and
 * reading one back by id. Every call closes the helper through use once it has finished.
 */
package com.tools.app.common

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.Document

/** The saved records: one table of id, tag and data. */
class DocumentDb(context: Context) : SQLiteOpenHelper(context, "documents.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE document (id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, data TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun save(document: Document) {
        val values = ContentValues().apply {
            put("tag", document.tag)
            put("data", document.data)
        }
        use {
            // An id of 0 marks an unsaved record. The row id from insert is written back into the
            // object, so the next save of that same object updates its row.
            if (document.id == 0L) document.id = writableDatabase.insert("document", null, values)
            else writableDatabase.update("document", values, "id = ?", arrayOf(document.id.toString()))
        }
    }

    fun get(id: Long): Document? = use {
        readableDatabase.rawQuery("SELECT tag, data FROM document WHERE id = ?", arrayOf(id.toString())).use {
            // Returns null when no row has the id. For a NULL data column, getString gives null.
            if (it.moveToFirst()) Document(id, it.getString(0), it.getString(1)) else null
        }
    }
}
