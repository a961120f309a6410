/*
 * Keeps extension entity state in SQLite and leaves schema setup and row mapping to
 * EntitySqlRepository. Every operation goes through database, which runs its block in one write
 * transaction on an adapter over the open connection. While that block runs, the connection is
 * also held in a ThreadLocal so that indexedCandidates can query inside the same transaction.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelririo.nelkano.extensions.EntitySqlConnection
import com.pelririo.nelkano.extensions.EntitySqlRepository
import com.pelririo.nelkano.extensions.ExtensionEntityStore
import org.json.JSONObject

internal class SqliteEntityStore(context: Context) : SQLiteOpenHelper(context, "extension-entities.db", null, 2), ExtensionEntityStore {
    /**
     * Set only for the length of a database block, so indexedCandidates returns null when called
     * outside one.
     */
    private val active = ThreadLocal<EntitySqlConnection>()

    private fun adapter(db: SQLiteDatabase) = object : EntitySqlConnection {
        override fun query(sql: String, args: List<String>) = db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            buildList { while (cursor.moveToNext()) add((0 until cursor.columnCount).map { if (cursor.isNull(it)) null else cursor.getString(it) }) }
        }

        override fun execute(sql: String, args: List<Any?>) {
            // With no arguments the single-argument execSQL is used.
            if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args.toTypedArray())
        }
    }

    override fun onCreate(database: SQLiteDatabase) { EntitySqlRepository.initialize(adapter(database)) }
    /**
     * The upgrade reruns initialize and does not migrate row by row.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) { EntitySqlRepository.initialize(adapter(database)) }

    private fun <T> database(block: (EntitySqlConnection) -> T): T {
        val database = writableDatabase
        database.beginTransaction()
        // The open connection is published per thread so indexedCandidates can query inside the transaction
        try { val connection = adapter(database); active.set(connection); val value = block(connection).also { database.setTransactionSuccessful() }; return value } finally { active.remove(); database.endTransaction() }
    }

    @Synchronized override fun <T> transaction(owner: String, block: (JSONObject) -> T): T = database { database ->
        val snapshot = EntitySqlRepository.read(database, owner)
        // The block may change the JSONObject in place, and that state is written back. If the
        // block throws, setTransactionSuccessful is never reached and nothing is saved.
        val result = block(snapshot.state)
        EntitySqlRepository.write(database, owner, snapshot, snapshot.state)
        result
    }

    override fun indexedCandidates(owner: String, type: String, filters: Map<String, String>) = active.get()?.let { EntitySqlRepository.indexed(it, owner, type, filters) }

    /**
     * The toString round trip gives a copy that does not share objects with the live state.
     */
    override fun snapshot(owner: String) = transaction(owner) { JSONObject(it.toString()) }
    /**
     * The keys are copied into a list before removal to avoid changing the object while iterating
     * over it; a null value leaves the state empty.
     */
    override fun restore(owner: String, value: JSONObject?) { transaction(owner) { state -> state.keys().asSequence().toList().forEach(state::remove); value?.keys()?.forEach { state.put(it, value.get(it)) } } }
    @Synchronized override fun delete(owner: String) = database { EntitySqlRepository.delete(it, owner) }
}
