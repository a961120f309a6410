/*
 * Stores community group messages in one local SQLite table, split by an integer owner, and
 * returns them group by group. save writes batches, load reads them back, markRead sets the read
 * flag and forget removes a group. All four work on the same table, whose key (owner, id) means
 * that saving a message id already stored for that owner keeps the first copy.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelririo.nelkano.application.CommunityGroupMessage
import com.pelririo.nelkano.community.CommunityGroupHistory

class GroupMessageStore(context: Context) :
    SQLiteOpenHelper(context, "community_groups.db", null, 1),
    CommunityGroupHistory {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE messages(
            owner INTEGER NOT NULL, id TEXT NOT NULL, group_id TEXT NOT NULL, sender INTEGER NOT NULL,
            body TEXT NOT NULL, created INTEGER NOT NULL, read INTEGER NOT NULL, PRIMARY KEY (owner, id))""")
        // This index matches the owner and group_id filter in load and its ordering by created, so
        // reading a group's history does not need a full table scan.
        db.execSQL("CREATE INDEX group_history ON messages(owner, group_id, created)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Results are joined in the order of `groups`, and each group's rows are sorted by created
     * with id breaking ties. A group listed twice is returned twice, and an empty list runs no
     * query. Any nonzero read value maps to true.
     */
    override fun load(owner: Int, groups: List<String>) = groups.flatMap { group -> readableDatabase.rawQuery(
        "SELECT id, sender, body, created, read FROM messages WHERE owner = ? AND group_id = ? ORDER BY created, id",
        arrayOf(owner.toString(), group)).use { cursor ->
        generateSequence { if (cursor.moveToNext()) CommunityGroupMessage(
            cursor.getString(0), group, cursor.getInt(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4) != 0) else null }.toList() } }

    override fun save(owner: Int, messages: List<CommunityGroupMessage>) {
        writableDatabase.run {
            // The whole batch is one transaction: if any insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls every row back. CONFLICT_IGNORE skips a row
            // whose (owner, id) already exists, so its stored body and read flag are left
            // unchanged.
            beginTransaction()
            try { messages.forEach { message -> insertWithOnConflict("messages", null, ContentValues().apply {
                put("owner", owner); put("id", message.id); put("group_id", message.groupId)
                put("sender", message.senderUid); put("body", message.body)
                put("created", message.createdAt); put("read", if (message.read) 1 else 0) },
                SQLiteDatabase.CONFLICT_IGNORE) }; setTransactionSuccessful() } finally { endTransaction() }
        }
    }

    /**
     * The read = 0 condition limits the update to unread rows; rows already read are not touched.
     */
    override fun markRead(owner: Int, group: String) = writableDatabase.execSQL(
        "UPDATE messages SET read = 1 WHERE owner = ? AND group_id = ? AND read = 0", arrayOf<Any>(owner, group))

    override fun forget(owner: Int, group: String) {
        writableDatabase.delete("messages", "owner = ? AND group_id = ?", arrayOf(owner.toString(), group))
    }
}
