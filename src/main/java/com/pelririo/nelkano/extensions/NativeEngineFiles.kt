/*
 * Maps an engine, a resource and an optional game to files under one canonical root, passing every
 * id through name() so that each id becomes exactly one path segment. import and configure write
 * to a .writing sibling first and rename it over the target, so the target only ever receives a
 * fully written file. available, resources and workspace only inspect or create those paths, and
 * release forwards to the document exchange.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * What a native engine keeps beside the games: the resources the user imports for it (firmware,
 * keys; for the engine or for one game), its stored option values, and a working directory per
 * game. Everything lives under [root], one directory per engine.
 */
internal class NativeEngineFiles(
    root: File,
    private val documents: ModuleDocumentExchange,
    filesDir: File,
) {
    /** An imported resource file, by the id its engine gives it. */
    data class Resource(val id: String, val content: ResourceRef)

    /**
     * The root is canonical, so every path built below starts from one resolved directory.
     */
    private val root = root.canonicalFile

    fun available(engine: NativeEngineDescriptor, resource: NativeResourceDescriptor, game: GameId?): Boolean =
        file(engine, resource, game).isFile

    /**
     * Lets the user pick the file for one of the engine's resources and keeps it. False when the
     * picker was cancelled; a file larger than the engine allows or with another digest is refused.
     */
    suspend fun import(owner: String, engine: NativeEngineDescriptor, id: String, game: GameId?, granted: () -> Boolean): Boolean {
        // The id must match exactly one resource of the engine; both an unknown id and a
        // duplicated id end in engine-resource-unknown.
        val resource = engine.resources.singleOrNull { it.id == id } ?: error("engine-resource-unknown")
        // A game-scoped resource needs a game. An engine-scoped resource accepts either null or a
        // game, and file() then ignores the game.
        require(resource.scope != "game" || game != null) { "engine-resource-game-required" }
        // A null pick means the picker was cancelled, so the method returns false before any file
        // work. The resource's name and maxBytes go to the picker.
        val picked = documents.pickResource(owner, resource.name, "*/*", resource.maxBytes) ?: return false
        val source = File(picked.value)
        return withContext(Dispatchers.IO) {
            try {
                // The grant is checked after the pick, which can take long, so a module revoked in
                // the meantime writes nothing.
                check(granted()) { "module-revoked" }
                // The digest is compared only when the descriptor gives a sha256. The comparison
                // ignores case, so an uppercase expected digest still matches the lowercase hex
                // from hash.
                resource.sha256?.let { expected -> require(NativePackageFormat2.hash(source).equals(expected, ignoreCase = true)) { "engine-resource-digest" } }
                val target = file(engine, resource, game)
                target.parentFile!!.mkdirs()
                val staged = File(target.parentFile, "${target.name}.writing")
                // overwrite = true replaces a staging file left behind by an earlier attempt.
                source.copyTo(staged, overwrite = true)
                check(staged.renameTo(target)) { "engine-resource-write" }
                true
            } finally {
                // The picked file is deleted on success and on failure alike, so a refused digest
                // or a failed rename leaves no copy of it behind.
                source.delete()
            }
        }
    }

    /** Stores option values for the engine; values not named keep what they had. */
    @Synchronized
    fun configure(engine: NativeEngineDescriptor, values: Map<String, String>) {
        // Reading, merging and writing all run under the instance monitor, so two concurrent
        // configure calls cannot drop each other's values.
        val stored = options(engine)
        // A value that is named again replaces the stored one. Ids that are not named keep their
        // stored value, and no stored id is ever removed here.
        values.forEach { (id, value) -> stored.put(id, value) }
        val file = File(directory(engine), "options.json")
        file.parentFile!!.mkdirs()
        val staged = File(file.parentFile, "options.json.writing")
        staged.writeText(stored.toString())
        check(staged.renameTo(file)) { "engine-options-write" }
    }

    /** The stored option values of the engine, empty until something was configured. */
    fun options(engine: NativeEngineDescriptor): JSONObject =
        File(directory(engine), "options.json").takeIf(File::isFile)?.let { JSONObject(it.readText()) } ?: JSONObject()

    /** The resources imported for the engine and, for game-scoped ones, for this game. */
    fun resources(engine: NativeEngineDescriptor, game: GameId): List<Resource> =
        engine.resources.mapNotNull { resource ->
            file(engine, resource, game).takeIf(File::isFile)?.let { Resource(resource.id, ResourceRef(it.path)) }
        }

    /** The engine's working directory for one game, created on first use. */
    fun workspace(engine: NativeEngineDescriptor, game: GameId): File =
        File(directory(engine), "games/${name(game.value)}/data").apply { mkdirs() }

    /** Drops the owner's pending document request. */
    fun release(owner: String) {
        documents.cancel(owner)
    }

    /**
     * Each engine gets its own directory, named by name(engine.id).
     */
    private fun directory(engine: NativeEngineDescriptor) = File(root, name(engine.id))

    private fun file(engine: NativeEngineDescriptor, resource: NativeResourceDescriptor, game: GameId?): File =
        if (resource.scope == "game") {
            // For example, engine "my engine" with game "a/b" maps to
            // my_engine/games/a_b/resources/ followed by the resource's segment.
            File(directory(engine), "games/${name(checkNotNull(game) { "engine-resource-game-required" }.value)}/resources/${name(resource.id)}")
        } else {
            File(directory(engine), "resources/${name(resource.id)}")
        }

    /** Ids become one safe path segment each. */
    private fun name(id: String): String {
        // The length is checked before replacement, and replacement keeps the length, so a segment
        // is never longer than 200 characters.
        require(id.isNotEmpty() && id.length <= 200) { "engine-file-name" }
        // Every character other than A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so "../x"
        // becomes ".._x", and an id that maps to "." or ".." becomes "_". Ids that differ only in
        // replaced characters share one segment; for example, "a b" and "a/b" both give "a_b".
        return id.replace(Regex("[^A-Za-z0-9._-]"), "_").let { if (it == "." || it == "..") "_" else it }
    }
}
