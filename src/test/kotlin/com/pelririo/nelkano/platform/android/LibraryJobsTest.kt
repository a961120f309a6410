/*
 * Drives the app's Android library, import, system-file and transfer classes directly under
 * Robolectric, with no UI. Each test writes its input files under the cache directory, hands them
 * over as resource references, and then checks both the thrown message and what is left on disk.
 * Games enter through AndroidGameImporter into the one AndroidGameLibrary the class holds, and the
 * transfer tests then stage folders with a JSON manifest for AndroidGameTransferStore.apply. That
 * call's expected-revision argument and its grant callback decide whether a commit may go ahead.
 */
package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.adapters.cores.NativeSystemFiles
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Import, library, system files and transfers: error paths and the transfer store, through the Android classes the app builds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Called as pick(name, bytes), it writes the bytes under cacheDir/picked; its result, turned
     * to a string, is the reference the importer and system files read.
     */
    private val pick = TestDocuments.install(File(context.cacheDir, "picked"))
    private val library = AndroidGameLibrary(context)
    /**
     * The importer is given the same library instance, so games it stores are what library.find
     * and library.rename see afterwards.
     */
    private val importer = AndroidGameImporter(context, library)

    /** A tiny cartridge: [size] bytes with a marker so each ROM hashes differently. */
    private fun rom(size: Int, marker: Int) = ByteArray(size) { (it * 7 + marker).toByte() }.also { it[0x100] = 0 }

    /** Picks the files as the document picker would and imports them group by group, like LibraryOwner. */
    private fun import(vararg files: Pair<String, ByteArray>): List<GameDescriptor> = runBlocking {
        // Each pair becomes a written file whose reference string wraps its location.
        val refs = files.map { (name, bytes) -> ResourceRef(pick(name, bytes).toString()) }
        // The importer first groups the references by which files belong together (in the UI test
        // a .cue and its .bin give one game), then imports each group in turn with an empty
        // callback; flatMap joins the games of all groups into one list.
        importer.groups(refs).flatMap { importer.importGames(it) {} }
    }

    @Test
    fun refusesA7zEntryThatEscapesItsFolder() = runBlocking {
        // Builds a one-entry 7z archive in a temp file and returns its bytes; the entry keeps
        // [name] exactly as given, so a leading "../" reaches the importer unchanged.
        fun sevenZ(name: String, data: ByteArray): ByteArray {
            val file = File.createTempFile("pack", ".7z", context.cacheDir)
            SevenZOutputFile(file).use { out ->
                out.putArchiveEntry(out.createArchiveEntry(File(file.parentFile, "x"), name))
                out.write(data)
                out.closeArchiveEntry()
            }
            return file.readBytes()
        }
        // An entry named "../evil.gba" would resolve outside the folder it is unpacked into, so
        // the whole import must throw instead of returning games.
        val escape = assertThrows(IllegalArgumentException::class.java) { import("Bad.7z" to sevenZ("../evil.gba", rom(0x4000, 9))) }
        assertEquals("Ruta no válida en el comprimido", escape.message)
    }

    @Test
    fun refusesATitleOfSeveralLines() = runBlocking {
        // single() also asserts that exactly one game came out; its title is the file name without
        // its extension, "b".
        val game = import("b.gb" to rom(0x8000, 1)).single()
        // assertThrows takes a plain lambda while rename suspends, hence the inner runBlocking.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { library.rename(game.id, "a\nb") } }
        // The refused rename leaves the stored title as it was.
        assertEquals("b", library.find(game.id)?.title)
    }

    @Test
    fun refusesABiosOfTheWrongSize() {
        // The validator is passed in as a function reference and decides, from the file's name and
        // size, whether the BIOS is accepted.
        val files = AndroidSystemFiles(context, NativeSystemFiles::validate)
        val short = assertThrows(IllegalArgumentException::class.java) {
            // 100 bytes under the name gba_bios.bin; the message asks for 16 KiB, that is 0x4000
            // bytes, the size the settings UI test supplies.
            runBlocking { files.import(ResourceRef(pick("gba_bios.bin", ByteArray(100)).toString())) }
        }
        assertEquals("La BIOS GBA debe ocupar 16 KiB", short.message)
        // A refused file must leave nothing behind under filesDir/keys.
        assertTrue(!File(context.filesDir, "keys/gba_bios.bin").exists())
    }

    /** A transfer folder as a module hands it over: the files and a manifest listing them by size and hash. */
    private fun transferFiles(directory: File, vararg files: Pair<String, ByteArray>) = JSONArray(files.map { (path, bytes) ->
        File(directory, path).apply { parentFile.mkdirs(); writeBytes(bytes) }
        // Lowercase hex, two digits per byte (a byte of 10 gives "0a"), so the digest reads as 64
        // characters.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The file is written before its entry is built; the entry keeps the relative path as
        // given, including any subfolder such as "slots/".
        JSONObject().put("path", path).put("size", bytes.size).put("sha256", sha)
    })

    @Test
    fun transfersAGameAndItsSavesAndDeletesThemWithTheGame() = runBlocking {
        val game = import("Tetris.gb" to rom(0x8000, 1)).single()
        // Counts the store's change notifications; the value checked at the end is 3.
        var changes = 0
        // The third argument runs the block it is given at once, on the caller.
        val store = AndroidGameTransferStore(context, library, { it() }, { changes++ })
        // inspect reports the stored game's entryPoint, contentFingerprint and savesRevision; the
        // manifest copies the first two so it describes this exact game.
        val current = store.inspect(game.id.value)
        val incoming = File(context.cacheDir, "incoming").apply { mkdirs() }
        val battery = ByteArray(0x2000) { 3 }
        val manifest = JSONObject().put("formatVersion", 1).put("kind", "saves").put("gameId", game.id.value)
            .put("title", game.title).put("systemId", "gb").put("entryPoint", current.getString("entryPoint"))
            .put("contentFingerprint", current.getString("contentFingerprint"))
            .put("stateCompatibility", "same-core-format-required")
            .put("files", transferFiles(incoming, "battery.sav" to battery, "slots/1.state" to byteArrayOf(7, 7)))
        // A null expected revision and a grant that always answers true.
        val imported = store.apply(manifest, incoming, null) { true }
        // One save made of two files, the battery file and a state slot.
        assertEquals(1 to 2, imported.getInt("importedSaves") to imported.getInt("importedSaveFiles"))
        val saves = File(context.filesDir, "saves")
        // "battery.sav" is stored as "<game id>.battery" in filesDir/saves.
        assertArrayEquals(battery, File(saves, "${game.id.value}.battery").readBytes())
        // A second import against the old revision would overwrite saves made since: refused.
        val stale = assertThrows(IllegalArgumentException::class.java) { runBlocking { store.apply(manifest, incoming, current.getString("savesRevision")) { true } } }
        assertEquals("transfer-saves-conflict", stale.message)
        val gameCopy = File(context.cacheDir, "game-copy")
        val savesCopy = File(context.cacheDir, "saves-copy")
        // snapshot copies the game, or its saves, into the folder given and returns the manifest
        // that apply accepts for that folder.
        val gameManifest = store.snapshot(game.id.value, "game", gameCopy)
        val savesManifest = store.snapshot(game.id.value, "saves", savesCopy)
        // The snapshot lists files under their transfer paths, not the names the saves folder
        // uses.
        assertEquals(listOf("battery.sav", "slots/1.state"), savesManifest.getJSONArray("files").let { files -> List(files.length()) { files.getJSONObject(it).getString("path") } })
        // Journaled deletion takes the game's saves with it.
        AndroidGameDeletion(context, library).delete(listOf(game.id))
        // The deleted game is no longer found in the library.
        assertEquals(null, library.find(game.id))
        // No file left in the saves folder starts with the game's id.
        assertTrue(saves.list().orEmpty().none { it.startsWith(game.id.value) })
        // The game and then its saves come back from the snapshots.
        assertEquals(true, store.apply(gameManifest, gameCopy, null) { true }.getBoolean("importedGame"))
        // Restoring the game snapshot brings back the same id, title and system.
        assertEquals("Tetris" to "gb", library.find(game.id)!!.let { it.title to it.systemId })
        assertEquals(1, store.apply(savesManifest, savesCopy, null) { true }.getInt("importedSaves"))
        assertArrayEquals(battery, File(saves, "${game.id.value}.battery").readBytes())
        // "slots/1.state" is stored as "<game id>-1.state".
        assertArrayEquals(byteArrayOf(7, 7), File(saves, "${game.id.value}-1.state").readBytes())
        // Three applies succeed (the first saves, the game snapshot, the saves snapshot); the
        // stale apply throws, and the deletion does not go through the store, so neither adds to
        // the count.
        assertEquals(3, changes)
        // After both accepted and refused applies, nothing stays in the transfers staging folder.
        assertTrue(File(context.filesDir, "transfers").list().orEmpty().isEmpty())
    }

    @Test
    fun aSavesImportRevokedMidCommitPutsTheOldSavesBack() = runBlocking {
        val game = import("Tetris.gb" to rom(0x8000, 1)).single()
        // Built without a change callback, since this test counts no notifications.
        val store = AndroidGameTransferStore(context, library, { it() })
        // Inspects again on each call, so the manifest carries the game's current fingerprint; the
        // battery file is 16 bytes, all equal to [battery].
        suspend fun manifest(directory: File, battery: Byte) = store.inspect(game.id.value).let { current ->
            JSONObject().put("formatVersion", 1).put("kind", "saves").put("gameId", game.id.value)
                .put("title", game.title).put("systemId", "gb").put("entryPoint", current.getString("entryPoint"))
                .put("contentFingerprint", current.getString("contentFingerprint"))
                .put("stateCompatibility", "same-core-format-required")
                .put("files", transferFiles(directory, "battery.sav" to ByteArray(16) { battery }))
        }
        val first = File(context.cacheDir, "first")
        store.apply(manifest(first, 1), first, null) { true }
        // The revision after the first commit is the one the second apply expects, so the refusal
        // that follows is not a revision conflict.
        val revision = store.inspect(game.id.value).getString("savesRevision")
        val second = File(context.cacheDir, "second")
        val next = manifest(second, 2)
        var checks = 0
        // The grant holds through staging and the first replacement, and is withdrawn at the second.
        val revoked = assertThrows(IllegalStateException::class.java) { runBlocking { store.apply(next, second, revision) { ++checks < 4 } } }
        assertEquals("module-revoked", revoked.message)
        // The battery still holds the first import's bytes, all 1, rather than the 2s the refused
        // import carried.
        assertArrayEquals(ByteArray(16) { 1 }, File(context.filesDir, "saves/${game.id.value}.battery").readBytes())
        // The saves revision is also back to the one from before the refused apply.
        assertEquals(revision, store.inspect(game.id.value).getString("savesRevision"))
    }
}
