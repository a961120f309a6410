/*
 * Keeps each game's native engine data under root as engine-data/<game>/<storage key>/, holding
 * storage.json, runtime/ and states/<state key>/binding.json. Keys are SHA-256 hex of binding
 * fields, and the JSON records let bindings and allBindings rebuild bindings by scanning folders.
 * Path builders reject symbolic links, and all record writes go through atomic.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameId
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.ArrayDeque
import org.json.JSONObject

object NativeEngineStorage {
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The engine and storage ids are joined by a newline before hashing; only external bindings
     * with ids of 1..512 and 1..128 characters get a key.
     */
    fun storageKey(binding: CoreBinding): String {
        require(binding.external && binding.engineId.length in 1..512 && binding.storageCompatibilityId.length in 1..128)
        return hash(binding.engineId + "\n" + binding.storageCompatibilityId)
    }
    /**
     * The state key depends only on stateCompatibilityId, so bindings sharing it under one storage
     * key share a states folder.
     */
    fun stateKey(binding: CoreBinding): String { require(binding.stateCompatibilityId.length in 1..128); return hash(binding.stateCompatibilityId) }

    // True when the path resolves to itself, i.e. no symbolic link is involved.
    private fun noLink(file: File): Boolean = file.canonicalFile == file.absoluteFile
    /**
     * Requiring 64 lowercase hex characters keeps a game id from adding path segments.
     */
    fun game(root: File, game: GameId): File { require(game.value.matches(Regex("[a-f0-9]{64}")) ); return File(root.canonicalFile, "engine-data/${game.value}").also { require(noLink(it)) { "engine-storage-symlink" } } }
    /**
     * With create set, storage.json is rewritten on every call, so it holds the latest fields such
     * as releaseCode.
     */
    private fun base(root: File, binding: CoreBinding, game: GameId, create: Boolean): File = File(game(root, game), storageKey(binding)).also { require(noLink(it)) { "engine-storage-symlink" }; if (create) { check(it.mkdirs() || it.isDirectory); atomic(File(it, "storage.json"), json(binding).toString().toByteArray()) } }
    fun persistent(root: File, binding: CoreBinding, game: GameId): File = File(base(root, binding, game, true), "runtime").also { require(noLink(it)) { "engine-storage-symlink" }; check(it.mkdirs() || it.isDirectory) }
    fun states(root: File, binding: CoreBinding, game: GameId, create: Boolean = false): File = File(base(root, binding, game, create), "states/" + stateKey(binding)).also { require(noLink(it)) { "engine-storage-symlink" }; if (create) { check(it.mkdirs() || it.isDirectory); atomic(File(it, "binding.json"), json(binding).toString().toByteArray()) } }

    fun json(binding: CoreBinding): JSONObject = JSONObject().put("engineId", binding.engineId).put("releaseCode", binding.releaseCode).put("stateCompatibilityId", binding.stateCompatibilityId).put("storageCompatibilityId", binding.storageCompatibilityId).put("external", binding.external)
    /**
     * Running both key functions makes out-of-range ids or a negative releaseCode throw.
     */
    fun parse(value: JSONObject): CoreBinding = CoreBinding(value.getString("engineId"), value.getLong("releaseCode"), value.getString("stateCompatibilityId"), value.getString("storageCompatibilityId"), true).also { storageKey(it); stateKey(it); require(it.releaseCode >= 0) }

    fun bindings(root: File, game: GameId): List<CoreBinding> = game(root, game).listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}")) && noLink(it) }.flatMap { key ->
        File(key, "states").listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}")) && noLink(it) }.mapNotNull { state -> runCatching {
            // A record that is missing, empty, over 4096 bytes, unparsable or whose keys differ
            // from its folder names is skipped.
            val file = File(state, "binding.json"); require(file.length() in 1..4096 && noLink(file)); parse(JSONObject(file.readText())).also { binding -> require(storageKey(binding) == key.name && stateKey(binding) == state.name) }
        }.getOrNull() }
    }

    fun allBindings(root: File, game: GameId): List<CoreBinding> {
        val withStates = bindings(root, game)
        // The key check drops any folder not named by its record's storage key.
        val storageOnly = game(root, game).listFiles().orEmpty().mapNotNull { key -> runCatching {
            val file = File(key, "storage.json"); require(file.length() in 1..4096 && noLink(file)); parse(JSONObject(file.readText())).also { binding -> require(storageKey(binding) == key.name) }
        }.getOrNull() }
        // A binding found both in a states folder and in storage.json is kept once, by CoreBinding
        // equality.
        return (withStates + storageOnly).distinct()
    }

    // Writes to a synced temp file in the same directory, then moves it over the target.
    internal fun atomic(file: File, bytes: ByteArray) {
        require(noLink(file) && noLink(file.parentFile)) { "engine-storage-symlink" }; val temp = File.createTempFile("engine-", ".tmp", file.parentFile)
        // The temp file is synced before it replaces the target; after a successful move the
        // finally delete finds nothing to remove.
        try { FileOutputStream(temp).use { it.write(bytes); it.fd.sync() }; if (System.getProperty("os.name").startsWith("Windows")) { try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } catch (_: AtomicMoveNotSupportedException) { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) } } else if (!temp.renameTo(file)) error("engine-storage-publication") } finally { temp.delete() }
    }
    /**
     * A directory is pushed back with after set before its children, so they are deleted first. A
     * link fails noLink and is deleted itself, not followed. A file already gone counts as
     * deleted.
     */
    fun deletePrivateTree(root: File, target: File) { val canonicalRoot = root.canonicalFile; val resolved = target.absoluteFile; require(resolved.path.startsWith(canonicalRoot.path + File.separator)) { "engine-delete-outside-root" }; val pending = ArrayDeque<Pair<File,Boolean>>(); pending.add(resolved to false); while (pending.isNotEmpty()) { val (file, after) = pending.removeLast(); require(file.absolutePath.startsWith(canonicalRoot.path + File.separator)); if (!after && noLink(file) && file.isDirectory) { pending.add(file to true); (file.listFiles() ?: error("engine-delete-list-failed")).forEach { pending.add(it to false) } } else if (!file.delete() && file.exists()) error("engine-delete-failed") } }
}
