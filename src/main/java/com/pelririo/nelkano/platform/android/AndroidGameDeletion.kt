/*
 * Deletes games from the private library in two phases. The game's files are first renamed into a
 * fresh staging directory under "deletions", then the library entries are removed, and finally the
 * stage is wiped. A JSON journal of the game ids and relative paths is written before any file
 * moves, so a failed or interrupted deletion can rename files back. A mutex makes deletions run
 * one at a time, and leftover stages are recovered both at construction and before each deletion.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.util.AtomicFile
import com.pelririo.nelkano.application.NativeEngineStorage
import com.pelririo.nelkano.domain.GameDeletion
import com.pelririo.nelkano.domain.GameId
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AndroidGameDeletion(
    context: Context,
    private val library: AndroidGameLibrary,
) : GameDeletion {
    /**
     * Canonical, so the prefix test in checked compares like with like.
     */
    private val root = context.filesDir.canonicalFile
    private val trash = File(root, "deletions").apply { mkdirs() }.canonicalFile
    private val mutex = Mutex()

    init {
        // Blocks the constructing thread until any leftover stages are settled.
        runBlocking(Dispatchers.IO) { recover() }
    }

    private fun checked(relative: String): File {
        // Accepts only the path shapes that delete builds, each keyed by a 64-character hex id: a
        // game file, a runtime save directory, a named save, a slot state 0 to 6 with optional
        // .bak or .new, or an engine-data directory.
        val pattern = Regex("""games/[a-f0-9]{64}\.[a-z0-9]{1,16}|saves/(?:runtime-[a-f0-9]{64}|[a-f0-9]{64}\.[a-zA-Z0-9._-]{1,64}|[a-f0-9]{64}-[0-6]\.state(?:\.bak|\.new)?)|engine-data/[a-f0-9]{64}""")
        require(pattern.matches(relative)) { "Ruta de borrado no válida" }
        val file = File(root, relative).absoluteFile
        val canonical = file.canonicalFile
        // A path that resolves elsewhere, such as through a symlink, makes the canonical and
        // absolute forms differ and is rejected.
        require(canonical == file && canonical.path.startsWith(root.path + File.separator)) {
            "Ruta de borrado no válida"
        }
        return canonical
    }

    private fun entries(stage: File): JSONObject = JSONObject(File(stage, "journal.json").readText())

    private fun moves(journal: JSONObject): List<String> {
        val array = journal.getJSONArray("paths")
        return List(array.length()) { array.getString(it) }
    }

    private fun restore(stage: File, journal: JSONObject) {
        moves(journal).forEachIndexed { index, relative ->
            val original = checked(relative)
            // The staged name item-N uses the index in the journal's "paths" array, so that order
            // must match the order used when moving.
            val staged = File(stage, "item-$index")
            // An interrupted move may have staged only the first few items, so absent ones are
            // skipped.
            if (!staged.exists()) return@forEachIndexed
            // Refuses to overwrite a file that has reappeared at the original location.
            require(!original.exists())
            check(staged.renameTo(original)) { "No se pudo recuperar el archivo" }
        }
    }

    // Leftover stages from interrupted deletions: put files back if any game is still listed, then drop the stage.
    private suspend fun recover() {
        trash.listFiles().orEmpty().filter { it.isDirectory }.forEach { stage ->
            if (!File(stage, "journal.json").exists()) {
                NativeEngineStorage.deletePrivateTree(trash, stage)
                return@forEach
            }
            val journal = entries(stage)
            val array = journal.getJSONArray("ids")
            val ids = List(array.length()) { GameId(array.getString(it)) }
            // library.remove is the commit point, so a game that is still listed means the
            // deletion never committed.
            if (ids.any { library.find(it) != null }) restore(stage, journal)
            NativeEngineStorage.deletePrivateTree(trash, stage)
        }
    }

    override suspend fun delete(ids: List<GameId>) {
        mutex.withLock {
            // NonCancellable keeps a cancelled caller from stopping halfway between moving files
            // and rolling them back.
            withContext(Dispatchers.IO + NonCancellable) {
                // Ids must be non-empty, free of duplicates, and 64 lowercase hex characters.
                require(ids.isNotEmpty() && ids.toSet().size == ids.size && ids.all { it.value.matches(Regex("[a-f0-9]{64}")) }) {
                    "Selección de juegos no válida"
                }
                recover()
                val descriptors = ids.map { checkNotNull(library.find(it)) { "El juego ya no está en la biblioteca" } }
                val targets = descriptors.flatMap { descriptor ->
                    val content = File(descriptor.content.value).canonicalFile
                    val parent = File(root, "games").canonicalFile
                    require(content.toPath().startsWith(parent.toPath())) { "Contenido fuera de la biblioteca privada" }
                    // Keeps only the first segment below games, so games/<id>.zip/inner yields
                    // "<id>.zip".
                    val relative = content.relativeTo(parent).path.replace('\\', '/').substringBefore('/')
                    require(relative.matches(Regex("""${descriptor.id.value}\.[a-z0-9]{1,16}"""))) { "Contenido de otro juego" }
                    buildList {
                        add("games/$relative")
                        File(root, "saves").listFiles().orEmpty()
                            .filter {
                                it.name == "runtime-${descriptor.id.value}" ||
                                    it.name.startsWith("${descriptor.id.value}.") ||
                                    it.name.matches(Regex("""${descriptor.id.value}-[0-6]\.state(?:\.bak|\.new)?"""))
                            }
                            .forEach { add("saves/${it.name}") }
                        add("engine-data/${descriptor.id.value}")
                    }
                }.distinct().filter { checked(it).exists() }
                val stage = File(trash, UUID.randomUUID().toString())
                check(stage.mkdir())
                val journal = JSONObject()
                    .put("ids", JSONArray(ids.map { it.value }))
                    .put("paths", JSONArray(targets))
                // Written in full before any rename, so recovery always finds the list of paths
                // once a file sits in the stage.
                val journalFile = AtomicFile(File(stage, "journal.json"))
                val output = journalFile.startWrite()
                try {
                    output.write(journal.toString().toByteArray(Charsets.UTF_8))
                    journalFile.finishWrite(output)
                } catch (error: Throwable) {
                    journalFile.failWrite(output)
                    throw error
                }
                try {
                    targets.forEachIndexed { index, relative ->
                        check(checked(relative).renameTo(File(stage, "item-$index"))) { "No se pudo retirar la copia del juego" }
                    }
                    library.remove(ids)
                } catch (error: Throwable) {
                    // Puts the files back from the stage, deletes the stage, then rethrows so the
                    // caller sees the failure.
                    restore(stage, journal)
                    NativeEngineStorage.deletePrivateTree(trash, stage)
                    throw error
                }
                // Removal has committed, so the staged copies are deleted for good.
                NativeEngineStorage.deletePrivateTree(trash, stage)
            }
        }
    }
}
