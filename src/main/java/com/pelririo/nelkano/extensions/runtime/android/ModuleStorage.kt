/*
 * Stores JSON documents in one SQLite table, keyed by owner and key, with a revision counter per
 * row. A missing row reads as revision 0 with a JSON null value, so revision 0 means absent
 * everywhere. compareAndSwap and replace write only while the caller's expected revisions still
 * hold, and each write adds one to the revision. The methods that read or write data are
 * synchronized on the instance, and the multi-step writes run in one transaction, so a failed
 * check or an exception rolls everything back.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelririo.nelkano.extensions.ExtensionJson
import com.pelririo.nelkano.extensions.ModuleProfileChange
import com.pelririo.nelkano.extensions.ModuleProfileDocument
import com.pelririo.nelkano.extensions.ModuleProfileStore
import org.json.JSONObject
import org.json.JSONTokener

internal class ModuleStorage(context: Context) : SQLiteOpenHelper(context, "extensions.db", null, 1), ModuleProfileStore {
    override fun onCreate(db: SQLiteDatabase) {
        // The composite primary key is what lets INSERT OR REPLACE overwrite an owner/key pair and
        // INSERT OR IGNORE skip one.
        db.execSQL("CREATE TABLE documents(owner TEXT,key TEXT,revision INTEGER NOT NULL,value TEXT NOT NULL,PRIMARY KEY(owner,key))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized fun read(owner: String, key: String): JSONObject {
        // Keys must be 1 to 128 ASCII letters, digits, underscores or hyphens, or this throws
        // IllegalArgumentException; the methods that call read get the same check.
        require(key.matches(Regex("[a-zA-Z0-9_-]{1,128}")))
        return readableDatabase.rawQuery("SELECT revision,value FROM documents WHERE owner=? AND key=?", arrayOf(owner, key)).use {
            // The stored text is parsed with JSONTokener, so value holds the JSON value itself
            // rather than its string form.
            if (it.moveToFirst()) JSONObject().put("revision", it.getLong(0)).put("value", JSONTokener(it.getString(1)).nextValue()) else JSONObject().put("revision", 0).put("value", JSONObject.NULL)
        }
    }

    /**
     * For example, an empty slot with revision 0 succeeds and stores revision 1, and a second call
     * that still passes 0 returns false.
     */
    @Synchronized fun compareAndSwap(owner: String, key: String, revision: Long, value: Any): Boolean {
        require(revision >= 0)
        // The limit is 98304 bytes of UTF-8 text, checked before the database is opened.
        val encoded = ExtensionJson.encode(value); if (encoded.toByteArray().size > 96 * 1024) throw IllegalArgumentException("storage-limit")
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back.
            if (read(owner, key).getLong("revision") != revision) return false
            db.execSQL("INSERT OR REPLACE INTO documents(owner,key,revision,value) VALUES(?,?,?,?)", arrayOf<Any>(owner, key, revision + 1, encoded))
            db.setTransactionSuccessful()
            return true
        } finally { db.endTransaction() }
    }

    @Synchronized fun migrateLegacy(owner: String, scoped: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // OR IGNORE keeps any row that scoped already has for the same key, and the old
            // owner's rows are deleted in either case.
            db.execSQL("INSERT OR IGNORE INTO documents(owner,key,revision,value) " + "SELECT ?,key,revision,value FROM documents WHERE owner=?", arrayOf(scoped, owner))
            db.delete("documents", "owner=?", arrayOf(owner))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized fun copyDocument(source: String, target: String, key: String): Boolean {
        require(key.matches(Regex("[a-zA-Z0-9_-]{1,128}")))
        // Returns false early when the target already holds the key or the source has none.
        if (read(target, key).getLong("revision") > 0 || read(source, key).getLong("revision") == 0L) return false
        val db = writableDatabase
        db.beginTransaction()
        try {
            val before = read(target, key).getLong("revision")
            // The copied row keeps the source revision, so a source at revision 3 gives the target
            // revision 3.
            db.execSQL("INSERT OR IGNORE INTO documents(owner,key,revision,value) " + "SELECT ?,key,revision,value FROM documents WHERE owner=? AND key=?", arrayOf(target, source, key))
            db.setTransactionSuccessful()
            return before == 0L && read(target, key).getLong("revision") > 0
        } finally { db.endTransaction() }
    }

    /**
     * let {} drops the deleted-row count so the method returns Unit.
     */
    @Synchronized fun delete(owner: String) = writableDatabase.delete("documents", "owner=?", arrayOf(owner)).let {}

    @Synchronized fun snapshot(owner: String): List<Triple<String, Long, String>> = readableDatabase.rawQuery("SELECT key,revision,value FROM documents WHERE owner=?", arrayOf(owner)).use {
        buildList { while (it.moveToNext()) add(Triple(it.getString(0), it.getLong(1), it.getString(2))) }
    }

    @Synchronized fun restore(owner: String, values: List<Triple<String, Long, String>>) {
        val db = writableDatabase; db.beginTransaction()
        try {
            db.delete("documents", "owner=?", arrayOf(owner))
            // Revisions are written as given, and plain INSERT makes a duplicate key in values
            // throw, which also rolls back the delete.
            values.forEach { (key, revision, value) -> db.execSQL("INSERT INTO documents(owner,key,revision,value) VALUES(?,?,?,?)", arrayOf<Any>(owner, key, revision, value)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized override fun snapshot(owner: String, keys: List<String>) = keys.map {
        val value = read(owner, it)
        // A missing key gives revision 0 and the encoding of JSONObject.NULL.
        ModuleProfileDocument(it, value.getLong("revision"), ExtensionJson.encode(value.get("value")))
    }

    @Synchronized override fun replace(changes: List<ModuleProfileChange>, granted: () -> Boolean): Boolean {
        require(changes.map { it.owner }.distinct().size == changes.size)
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Validate every change before writing any of them
            changes.forEach { change ->
                require(change.expected.map { it.key }.toSet() == change.values.keys && change.expected.map { it.key }.distinct().size == change.expected.size)
                // Each change's expected keys must equal its value keys with no repeats, and if
                // the current documents differ from expected, false is returned with nothing
                // written.
                if (snapshot(change.owner, change.expected.map { it.key }) != change.expected) return false
                change.expected.forEach { expected ->
                    val value = change.values.getValue(expected.key)
                    // Expected revisions are capped at 2^53 - 2, so the stored revision + 1 is at
                    // most 2^53 - 1.
                    require(value.toByteArray().size <= 96 * 1024 && expected.revision in 0 until ((1L shl 53) - 1))
                    // Parsed only so that malformed JSON throws before any write.
                    JSONTokener(value).nextValue()
                }
            }
            changes.forEach { change -> change.expected.forEach {
                // granted is checked before every row and once more before commit, and a throw
                // here rolls back every row written so far.
                if (!granted()) throw IllegalStateException("module-revoked")
                db.execSQL("INSERT OR REPLACE INTO documents(owner,key,revision,value) VALUES(?,?,?,?)", arrayOf<Any>(change.owner, it.key, it.revision + 1, change.values.getValue(it.key)))
            } }
            if (!granted()) throw IllegalStateException("module-revoked")
            db.setTransactionSuccessful(); return true
        } finally { db.endTransaction() }
    }
}
