/*
 * Keeps the game catalogue in one SQLite table and hands it out as GameDescriptor values, doing
 * all suspend reads and writes on the IO dispatcher. Each read filters rows by Android system
 * availability, attaches cover data from the optional artwork storage and passes every game
 * through disc detection. Detection writes any changed system back to its row. Registration
 * inserts new IDs and leaves existing rows alone, apart from a guarded system update. Transferred
 * games must not exist yet, and removals run in a single transaction.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.pelririo.nelkano.application.detectModuleDisc
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.SystemAvailability
import com.pelririo.nelkano.domain.validatedGameTitle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The systems lambda is called again on every classification and every conflicting registration,
 * so its list may change between calls.
 */
class AndroidGameLibrary(
    context: Context,
    private val artwork: SaveStorage? = null,
    private val systems: () -> List<NativeSystemDescriptor> = { emptyList() },
) : LibraryRepository {
    // Used only by openWritable, as the folder that a writable ROM must sit in directly.
    private val gamesDirectory = File(context.filesDir, "games")
    // At schema version 4, onCreate builds every current column, so a fresh install never runs
    // onUpgrade.
    private val database = object : SQLiteOpenHelper(context.applicationContext, "library.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE games (id TEXT PRIMARY KEY, title TEXT NOT NULL, system TEXT NOT NULL, " +
                    "resource TEXT NOT NULL, last_played_at INTEGER NOT NULL DEFAULT 0, " +
                    "added_at INTEGER NOT NULL DEFAULT 0, " +
                    "play_millis INTEGER NOT NULL DEFAULT 0)",
            )
        }

        // The blocks are cumulative and run in order: oldVersion 1 runs all three, while
        // oldVersion 3 only adds play_millis.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE games ADD COLUMN last_played_at INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE games ADD COLUMN added_at INTEGER NOT NULL DEFAULT 0")
                // Backfills added_at from the resource file's modification time; File.lastModified
                // gives 0 for a missing file, which is the same as the column default.
                db.rawQuery("SELECT id,resource FROM games", null).use { rows ->
                    while (rows.moveToNext()) {
                        val values = ContentValues().apply {
                            put("added_at", File(rows.getString(1)).lastModified())
                        }
                        db.update("games", values, "id=?", arrayOf(rows.getString(0)))
                    }
                }
            }
            if (oldVersion < 4) {
                db.execSQL(
                    "ALTER TABLE games ADD COLUMN play_millis INTEGER NOT NULL DEFAULT 0",
                )
            }
        }
    }

    // Shows cover artwork but hides module-resource entries, the reverse of metadata.
    override suspend fun games(): List<GameDescriptor> =
        read(includeArtwork = true, includeModuleResources = false)

    /**
     * Same read as [games], without the cover artwork but including module-resource entries.
     */
    override suspend fun metadata(): List<GameDescriptor> =
        read(includeArtwork = false, includeModuleResources = true)

    override suspend fun rename(id: GameId, title: String) = withContext(Dispatchers.IO) {
        val db = database.writableDatabase
        val changed = db.update(
            "games",
            ContentValues().apply {
                // The title is validated before any write, so an invalid title throws and leaves
                // the row untouched.
                put("title", validatedGameTitle(title))
            },
            "id=?",
            arrayOf(id.value),
        )
        // id is the primary key, so 0 or 1 rows change; 0 means the game is gone, and check then
        // throws IllegalStateException.
        check(changed == 1) { "El juego ya no está en la biblioteca." }
    }

    private suspend fun read(includeArtwork: Boolean, includeModuleResources: Boolean): List<GameDescriptor> =
        withContext(Dispatchers.IO) {
            val games = ArrayList<GameDescriptor>()
            // Sorts case-insensitively by title and breaks ties by id, so games with equal titles
            // keep a stable order.
            val rows = database.readableDatabase.query(
                "games", null, null, null, null, null, "title COLLATE NOCASE, id",
            )
            rows.use {
                while (it.moveToNext()) {
                    // Positions 0 to 3 depend on the create order id, title, system, resource.
                    // Upgrades only append columns, which keeps those positions; the later columns
                    // are looked up by name.
                    val system = it.getString(2)
                    // Available on this platform only.
                    if (!SystemAvailability.ANDROID.allows(system)) continue
                    // Module-resource entries are hidden unless requested.
                    if (!includeModuleResources && system == "rpgmaker" &&
                        File(it.getString(3), "nelkano-module-resource").isFile
                    ) continue

                    val id = GameId(it.getString(0))
                    // The cover image is loaded only when requested, but coverSlot is looked up
                    // whenever artwork storage exists.
                    val cover = if (includeArtwork) artwork?.cover(id) else null
                    games += GameDescriptor(
                        id = id,
                        title = it.getString(1),
                        systemId = system,
                        content = ResourceRef(it.getString(3)),
                        artwork = cover,
                        coverSlot = artwork?.coverSlot(id),
                        lastPlayedAt = it.getLong(it.getColumnIndexOrThrow("last_played_at")),
                        addedAt = it.getLong(it.getColumnIndexOrThrow("added_at")),
                        playMillis = it.getLong(it.getColumnIndexOrThrow("play_millis")),
                    )
                }
            }
            // Probe each disc and reclassify its system when needed.
            games.map { classifyDisc(it) }
        }

    // Compares the detected descriptor with the input using equals; any difference triggers a
    // write. Only the system column is persisted, and the detected descriptor is returned either
    // way.
    private suspend fun classifyDisc(game: GameDescriptor): GameDescriptor {
        val systems = systems()
        val detected = game.detectModuleDisc(systems)
        if (detected != game) updateDiscSystem(database.writableDatabase, detected, game.systemId)
        return detected
    }

    // Matching on id, resource and the previous system means the update applies only if the row
    // still holds what was read. Otherwise it changes nothing, and no error is raised.
    private fun updateDiscSystem(db: SQLiteDatabase, game: GameDescriptor, from: String) {
        db.update(
            "games",
            ContentValues().apply { put("system", game.systemId) },
            "id=? AND resource=? AND system=?",
            arrayOf(game.id.value, game.content.value, from),
        )
    }

    // Unlike games, this lookup skips the availability and module-resource filters and always
    // loads the cover. It returns null when no row has the id.
    override suspend fun find(id: GameId): GameDescriptor? = withContext(Dispatchers.IO) {
        val game = database.readableDatabase.query(
            "games", null, "id=?", arrayOf(id.value), null, null, null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@withContext null
            GameDescriptor(
                id = GameId(cursor.getString(0)),
                title = cursor.getString(1),
                systemId = cursor.getString(2),
                content = ResourceRef(cursor.getString(3)),
                artwork = artwork?.cover(id),
                coverSlot = artwork?.coverSlot(id),
                lastPlayedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_played_at")),
                addedAt = cursor.getLong(cursor.getColumnIndexOrThrow("added_at")),
                playMillis = cursor.getLong(cursor.getColumnIndexOrThrow("play_millis")),
            )
        }
        // Runs after the cursor is closed, so the possible write-back does not overlap the read.
        classifyDisc(game)
    }

    // An unknown id updates zero rows silently, unlike rename, which throws.
    override suspend fun markPlayed(id: GameId, playedAt: Long): Unit = withContext(Dispatchers.IO) {
        val db = database.writableDatabase
        db.update(
            "games",
            ContentValues().apply { put("last_played_at", playedAt) },
            "id=?",
            arrayOf(id.value),
        )
    }

    override suspend fun addPlayTime(id: GameId, elapsedMillis: Long) = withContext(
        Dispatchers.IO,
    ) {
        // Added in SQL so no stale value is read; a missing row simply matches nothing.
        database.writableDatabase.execSQL(
            "UPDATE games SET play_millis = play_millis + ? WHERE id = ?",
            arrayOf<Any>(elapsedMillis, id.value),
        )
    }

    /** The URI of a library game's own ROM file, which must be a regular file under the games folder. */
    internal fun openWritable(id: String): Uri {
        // A missing row leads to error, which throws IllegalStateException with the message shown.
        val resource = database.readableDatabase.rawQuery(
            "SELECT resource FROM games WHERE id=?",
            arrayOf(id),
        ).use { if (it.moveToFirst()) it.getString(0) else null } ?: error("El juego ya no está en la biblioteca.")
        // The canonical form resolves symlinks and "..", so the parent check tests the real
        // location. A file in a subfolder of games fails because its parent is not the games
        // folder itself.
        val file = File(resource).canonicalFile
        require(file.isFile && file.canWrite() && file.parentFile == gamesDirectory.canonicalFile) {
            "El juego no es un archivo ROM modificable."
        }
        return Uri.fromFile(file)
    }

    internal fun remove(ids: List<GameId>) {
        val db = database.writableDatabase
        // All deletes commit together or not at all; ids with no row delete nothing.
        db.beginTransaction()
        try {
            for (id in ids) db.delete("games", "id=?", arrayOf(id.value))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    internal fun register(game: GameDescriptor) = registerAll(listOf(game))

    /** Transferred entries only add; an ID that already exists is never merged or replaced. */
    internal fun registerTransferred(game: GameDescriptor) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // The lookup and the insert share one transaction, so no other write can slip in
            // between them. A conflict throws IllegalArgumentException, and the transaction ends
            // without being marked successful.
            val exists = db.rawQuery(
                "SELECT id FROM games WHERE id=?",
                arrayOf(game.id.value),
            ).use { it.moveToFirst() }
            require(!exists) { "transfer-game-catalogue-conflict" }
            db.insertOrThrow("games", null, catalogueValues(game))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    internal fun registerAll(games: List<GameDescriptor>) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            for (game in games) {
                // With CONFLICT_IGNORE an existing id makes this return -1 instead of throwing,
                // and the stored row is kept as is.
                val insertedId = db.insertWithOnConflict(
                    "games",
                    null,
                    catalogueValues(game),
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                if (insertedId != -1L) continue
                val exists = db.rawQuery(
                    "SELECT id FROM games WHERE id=?",
                    arrayOf(game.id.value),
                ).use { it.moveToFirst() }
                // If the insert was ignored but no row exists, this throws, and the whole batch
                // rolls back because success was never set.
                check(exists)

                // For an existing game whose system has a disc probe, a row still stored under the
                // probe's fallbackSystem is switched to game.systemId. This happens only when the
                // resource matches; systems without a probe skip to the next game.
                val nativeSystem = systems().firstOrNull { it.id == game.systemId }
                val discProbe = nativeSystem?.discProbe ?: continue
                updateDiscSystem(db, game, discProbe.fallbackSystem)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // last_played_at and play_millis are not set, so new rows start at the column default of 0.
    private fun catalogueValues(game: GameDescriptor) = ContentValues().apply {
        put("id", game.id.value)
        put("title", game.title)
        put("system", game.systemId)
        put("resource", game.content.value)
        // An addedAt of 0 or less is replaced with the current time, so a new row never keeps the
        // 0 default.
        put(
            "added_at",
            if (game.addedAt > 0) game.addedAt else System.currentTimeMillis(),
        )
    }
}
