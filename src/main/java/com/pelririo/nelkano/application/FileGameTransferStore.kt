/*
 * Moves games, saves and covers in and out of the app's private storage through checked,
 * revision-stamped transfers. Outgoing data is described as Entry lists (path, size, SHA-256,
 * time) and fingerprinted; incoming manifests are checked file by file and against path rules
 * before anything is replaced. Work runs under one mutex on the IO dispatcher, and operations that
 * replace files first close the running session through withClosedSession and only then take the
 * lock. Replacements go through stage and commit, which writes the journal first; cleanAttempt
 * later rolls back any attempt not known to have committed.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.SystemAvailability
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Game and save transfers over the app's private files: game content under games/, saves under
 * saves/ and native engine data under engine-data/. Every replacement is staged under transfers/
 * and committed through a journal, so an interrupted commit is rolled back by recover().
 */
class FileGameTransferStore(
    baseDirectory: File,
    storageLayout: GameTransferStorageLayout,
    findGame: suspend (String) -> GameDescriptor?,
    registerTransferred: suspend (GameDescriptor) -> Unit,
    private val withClosedSession: suspend (suspend () -> JSONObject) -> JSONObject,
    val validateExternalGame: (String, String, File) -> Boolean = { _, _, _ -> false },
    systemAvailability: SystemAvailability = SystemAvailability.ALL,
) : GameTransferStore {
    /** One file of a snapshot: its path inside the transfer and the file it is read from. */
    data class Entry(val path: String, val source: File, val size: Long, val sha: String, val modifiedAt: Long)

    /** Where a game's content sits: its root (a file or a project folder) and the entry path inside it. */
    data class Content(val root: File, val entry: String, val single: Boolean)

    /** A save area: a single file or a folder (tree) named in the transfer by [name]. */
    data class Area(val name: String, val target: File, val tree: Boolean)

    private val lookup = findGame
    private val register = registerTransferred
    private val mutex = Mutex()
    val root: File = baseDirectory.canonicalFile
    val layout = storageLayout
    val availability = systemAvailability
    val games = File(root, "games")
    private val saves = File(root, "saves")
    private val transfers = File(root, "transfers")
    // Game ids are 64 lowercase hex digits; findGame and areas reject anything else before
    // touching files.
    val idPattern = Regex("[a-f0-9]{64}")
    /** Systems whose content the store checks itself; any other system goes to validateExternalGame. */
    val systems: Set<String> = GameSystems.names.keys

    override val coverSupported: Boolean get() = true

    // The mutex is taken before switching to the IO dispatcher, so file work from calls that use
    // locked never overlaps.
    private suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock { withContext(Dispatchers.IO) { block() } }

    override suspend fun recoverPending() { locked { recoverPendingResult() } }
    override suspend fun inspect(gameId: String): JSONObject = locked { inspectGame(gameId) }
    override suspend fun exportCover(gameId: String, destination: File): JSONObject = locked { buildCoverExport(gameId, destination) }
    override suspend fun applyCover(gameId: String, source: File, expectedRevision: String?, granted: () -> Boolean): JSONObject =
        withClosedSession {
            // Without an expected revision, the fingerprint of an empty cover list stands in, the
            // value coverRevision has when the game has no cover.
            locked { CoverImportAction(this, granted, gameId, expectedRevision ?: fingerprint("cover", emptyList()), source).importCover() }
        }
    override suspend fun snapshot(gameId: String, kind: String, destination: File): JSONObject = locked { snapshotOf(kind, gameId, destination) }
    override suspend fun apply(manifest: JSONObject, directory: File, expectedRevision: String?, granted: () -> Boolean): JSONObject =
        withClosedSession { locked { applyManifest(granted, manifest, directory, expectedRevision) } }

    // An id that does not match the pattern gives null without calling lookup.
    suspend fun findGame(gameId: String): GameDescriptor? = if (idPattern.matches(gameId)) lookup(gameId) else null
    suspend fun game(gameId: String): GameDescriptor = findGame(gameId) ?: error("game-not-found")
    suspend fun registerGame(descriptor: GameDescriptor) = register(descriptor)
    suspend fun saveGame(descriptor: GameDescriptor) = ApplyRegisterGameAction(this, descriptor)()

    /** Puts back every staged transfer that never committed, then drops all stages. */
    suspend fun recover() {
        // Each directory under transfers is one attempt; a missing transfers folder yields no
        // attempts.
        transfers.listFiles().orEmpty().forEach { cleanAttempt(it) }
    }

    // Each stage gets a fresh random name; if mkdirs returns false, including when the name
    // already exists, this fails with transfer-stage-unavailable.
    fun stage(): File = File(transfers, UUID.randomUUID().toString()).also { check(it.mkdirs()) { "transfer-stage-unavailable" } }

    suspend fun cleanAttempt(attempt: File) {
        val journal = File(attempt, "journal.json")
        if (journal.isFile) {
            val record = JSONObject(journal.readText())
            // A game registered before the committed flag was written counts as committed.
            val committed = record.optBoolean("committed") ||
                (record.getString("kind") == "game" && findGame(record.getString("gameId")) != null)
            if (!committed) rollback(attempt, record.getJSONArray("replacements"))
        }
        // The stage is deleted whether or not it was rolled back; an attempt with no journal had
        // moved nothing, so it is only deleted.
        if (attempt.exists()) NativeEngineStorage.deletePrivateTree(transfers, attempt)
    }

    private fun rollback(attempt: File, replacements: JSONArray) {
        // Replacements are undone last to first, so a target replaced twice ends with its oldest
        // backup.
        for (index in replacements.length() - 1 downTo 0) {
            val replacement = replacements.getJSONObject(index)
            val target = File(replacement.getString("target"))
            val source = replacement.optString("source").takeIf { it.isNotEmpty() }?.let(::File)
            // A source no longer in the stage was moved onto the target: remove it before the old file returns.
            if (source != null && !source.exists() && target.exists()) NativeEngineStorage.deletePrivateTree(root, target)
            // backup/<index> holds the original of replacement index; a target with no backup is
            // left removed.
            val backup = File(attempt, "backup/$index")
            if (backup.exists()) move(backup, target)
        }
    }

    suspend fun commit(
        attempt: File,
        gameId: String,
        kind: String,
        replacements: List<Pair<File, File?>>,
        granted: () -> Boolean,
        publish: suspend () -> Unit,
    ) {
        // Each replacement is stored as the target's absolute path and its staged source, with ""
        // when there is no source, which rollback reads back as none.
        val record = JSONObject().put("gameId", gameId).put("kind", kind).put("committed", false)
            .put("replacements", JSONArray(replacements.map { (target, source) ->
                JSONObject().put("target", target.absolutePath).put("source", source?.absolutePath ?: "")
            }))
        // The journal is written before anything moves, so recover() can always undo a partial commit.
        journal(attempt, record)
        commitStep(replacements, granted, publish, record, attempt)
    }

    fun journal(stage: File, record: JSONObject) = NativeEngineStorage.atomic(File(stage, "journal.json"), record.toString().toByteArray())

    fun move(source: File, target: File) {
        // The target's parent folders are created first; a parent that can be neither found nor
        // made fails with transfer-stage-unavailable.
        target.absoluteFile.parentFile.let { check(it.isDirectory || it.mkdirs()) { "transfer-stage-unavailable" } }
        try {
            // An atomic rename where the file system allows it, otherwise a plain move, which
            // fails if the target already exists.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath())
        }
    }

    fun copy(source: File, target: File) {
        target.absoluteFile.parentFile.let { check(it.isDirectory || it.mkdirs()) { "transfer-stage-unavailable" } }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    fun copyVerified(entry: Entry, target: File) {
        copy(entry.source, target)
        // The copy is hashed rather than the source, so a source that changed after it was
        // described fails with transfer-source-changed; the recorded modified time is then
        // applied.
        require(target.length() == entry.size && sha(target) == entry.sha) { "transfer-source-changed" }
        target.setLastModified(entry.modifiedAt)
    }

    fun sha(file: File): String = MessageDigest.getInstance("SHA-256").run {
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            // Streams the file in 64 KiB blocks, so large files are never loaded whole.
            while (true) { val read = input.read(buffer); if (read < 0) break; update(buffer, 0, read) }
        }
        digest().joinToString("") { "%02x".format(it) }
    }

    /** Same digest the transfer archive reader computes: label, then path, size and hash of each entry in path order. */
    fun fingerprint(label: String, entries: List<Entry>): String = MessageDigest.getInstance("SHA-256").run {
        update("$label\n".toByteArray())
        // Entries are sorted here, so input order does not matter; fingerprint("cover",
        // emptyList()) hashes only "cover\n".
        for (entry in entries.sortedBy { it.path }) update("${entry.path}\u0000${entry.size}\u0000${entry.sha}\n".toByteArray())
        digest().joinToString("") { "%02x".format(it) }
    }

    fun validPath(path: String) {
        val parts = path.split('/')
        // Rejects an empty path or one over 4096 chars, more than 64 segments, control characters,
        // backslash or colon, and segments that are empty, ".", ".." or over 255 chars. Empty
        // segments rule out "/a", "a/" and "a//b".
        require(
            path.length in 1..4096 && parts.size <= 64 && path.none { it < ' ' || it == '\\' || it == ':' } &&
                parts.none { it.isEmpty() || it == "." || it == ".." || it.length > 255 }
        ) { "transfer-invalid-path" }
    }

    fun safe(base: File, path: String): File {
        validPath(path)
        val parent = base.canonicalFile
        return File(parent, path).also {
            // Canonical paths resolve links and dots, and the separator suffix keeps out both the
            // base itself and siblings such as games2 next to games.
            require(it.canonicalPath.startsWith(parent.path + File.separator)) { "transfer-invalid-path" }
        }
    }

    fun describe(files: List<Pair<String, File>>): List<Entry> = files.map { (path, file) ->
        require(file.isFile) { "transfer-source-changed" }
        // Each file is hashed now; copyVerified later compares against this size and hash.
        Entry(path, file, file.length(), sha(file), file.lastModified())
    }.sortedBy { it.path }

    fun entriesJson(entries: List<Entry>): JSONArray = JSONArray(entries.sortedBy { it.path }.map {
        JSONObject().put("path", it.path).put("size", it.size).put("sha256", it.sha).put("modifiedAt", it.modifiedAt)
    })

    /** Reads the manifest's file list and checks each file in [directory] by size and hash. */
    fun verifyFiles(files: JSONArray, directory: File): List<Entry> {
        require(files.length() <= 65536) { "transfer-too-many-files" }
        val entries = (0 until files.length()).map { index ->
            val item = files.getJSONObject(index)
            val path = item.getString("path")
            val file = safe(directory, path)
            val size = item.getLong("size")
            val sha = item.getString("sha256")
            // Each file must already be in directory with the declared size and hash, and the
            // declared hash must be 64 lowercase hex digits.
            require(idPattern.matches(sha) && file.isFile && file.length() == size && sha(file) == sha) { "transfer-file-mismatch" }
            // A missing modifiedAt falls back to the file's own time, and negative times become 0.
            Entry(path, file, size, sha, item.optLong("modifiedAt", file.lastModified()).coerceAtLeast(0))
        }
        // Paths are compared lowercased, so a.txt and A.txt are duplicates even on case-sensitive
        // storage.
        require(entries.map { it.path.lowercase() }.toSet().size == entries.size) { "transfer-duplicate-path" }
        return entries.sortedBy { it.path }
    }

    /** Directory paths must be valid, distinct and never the path of a file or inside one. */
    fun verifyDirectories(directories: JSONArray, files: List<Entry>): List<String> {
        val paths = (0 until directories.length()).map { directories.getString(it).also(::validPath) }
        require(paths.toSet().size == paths.size) { "transfer-duplicate-path" }
        // With a file named data, the directories data and data/x both conflict.
        require(paths.none { directory -> files.any { it.path == directory || directory.startsWith(it.path + "/") } }) { "transfer-directory-conflict" }
        return paths
    }

    /** The game's content, which must sit in the private games folder. */
    fun content(descriptor: GameDescriptor): Content {
        // Content games/proj/www/index.html gives root games/proj and entry www/index.html; a file
        // lying directly in games becomes a single Content whose entry is its own name.
        val file = File(descriptor.content.value).absoluteFile
        val base = games.canonicalFile
        // Canonical paths are compared, so a link leading out of games fails with
        // transfer-content-unavailable.
        require(file.canonicalPath.startsWith(base.path + File.separator)) { "transfer-content-unavailable" }
        val relative = file.canonicalFile.relativeTo(base).path.replace('\\', '/')
        val top = File(base, relative.substringBefore('/'))
        return if (top.isDirectory) Content(top, relative.substringAfter('/', ""), false)
        else Content(top.also { require(it.isFile) { "transfer-content-unavailable" } }, top.name, true)
    }

    /** Web projects (RPG Maker MV/MZ) keep their saves in the browser runtime, not in native files. */
    fun webProject(descriptor: GameDescriptor, content: Content): Boolean =
        descriptor.systemId == "rpgmaker" && !content.single &&
            (File(content.root, content.entry).let { File(it, "index.html").isFile || File(it, "www/index.html").isFile })

    // RPG Maker keeps saves in a Save folder under the entry: entry game gives game/Save, and an
    // empty entry gives Save. Other systems have no save folder inside their content.
    private fun saveRoot(descriptor: GameDescriptor, content: Content): String? =
        if (descriptor.systemId == "rpgmaker") (content.entry.takeIf { it.isNotEmpty() }?.let { "$it/" } ?: "") + "Save" else null

    // A path whose canonical form differs from its absolute one is a link or passes through one,
    // so it is skipped and never entered. The root itself is excluded, and paths use forward
    // slashes.
    private fun walk(root: File): List<Pair<String, File>> = root.walkTopDown().onEnter { it.canonicalFile == it.absoluteFile }
        .filter { it != root && it.canonicalFile == it.absoluteFile }
        .map { it.relativeTo(root).path.replace('\\', '/') to it }.toList()

    // The save folder and everything under it are left out of content regardless of case: with
    // entry game, game/save/file1 is excluded.
    private fun inContent(descriptor: GameDescriptor, content: Content, path: String): Boolean =
        saveRoot(descriptor, content)?.let { !(path.equals(it, true) || path.startsWith("$it/", true)) } ?: true

    fun assets(descriptor: GameDescriptor, content: Content): List<Entry> =
        if (content.single) describe(listOf(content.entry to content.root))
        else describe(walk(content.root).filter { it.second.isFile && inContent(descriptor, content, it.first) })

    fun contentDirectories(descriptor: GameDescriptor, content: Content): List<String> =
        if (content.single) emptyList()
        else walk(content.root).filter { it.second.isDirectory && inContent(descriptor, content, it.first) }.map { it.first }.sorted()

    /** The save areas of a game: battery save, slots 0-6, cover, runtime folder and native engine data. */
    fun areas(descriptor: GameDescriptor, content: Content): List<Area> {
        val id = descriptor.id.value
        require(idPattern.matches(id)) { "game-not-found" }
        // Twelve areas: battery.sav, slots/0.state to slots/6.state, cover.png, cover-slot.txt,
        // and the runtime and engines trees. Each transfer name maps to its own file name on disk.
        return listOf(Area("battery.sav", File(saves, "$id.battery"), false)) +
            (0..6).map { Area("slots/$it.state", File(saves, "$id-$it.state"), false) } +
            listOf(
                Area("cover.png", File(saves, "$id.cover.png"), false),
                Area("cover-slot.txt", File(saves, "$id.cover-slot"), false),
                Area("runtime", File(saves, "runtime-$id"), true),
                Area("engines", File(root, "engine-data/$id"), true),
            )
    }

    // A tree area owns every path below its name; a file area owns only its exact name.
    fun accepts(area: Area, path: String): Boolean = if (area.tree) path.startsWith("${area.name}/") else path == area.name

    // A missing folder or file yields no entries rather than an error.
    private fun entries(area: Area): List<Entry> =
        if (area.tree) describe(if (area.target.isDirectory) walk(area.target).filter { it.second.isFile }.map { "${area.name}/${it.first}" to it.second } else emptyList())
        else if (area.target.isFile) describe(listOf(area.name to area.target)) else emptyList()

    fun progress(descriptor: GameDescriptor, content: Content): List<Entry> =
        areas(descriptor, content).flatMap(::entries).sortedBy { it.path }

    // Only cover.png counts toward the cover revision; cover-slot.txt does not.
    fun coverEntries(descriptor: GameDescriptor, content: Content): List<Entry> =
        areas(descriptor, content).filter { it.name == "cover.png" }.flatMap(::entries)

    /** Battery saves stay within the envelope limit, a cover is a PNG and the cover slot names slot 0-6. */
    fun validateProgress(files: List<Entry>) {
        // Paths other than these three are not checked here.
        for (file in files) when (file.path) {
            "battery.sav" -> require(file.size <= MAX_BATTERY_FILE_BYTES) { "transfer-save-too-large" }
            "cover.png" -> require(file.size in 8..16L * 1024 * 1024 && file.source.inputStream().use { it.readNBytes(8) }
                .contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) { "transfer-invalid-cover" }
            "cover-slot.txt" -> require(file.size <= 8 && file.source.readText().trim().toIntOrNull() in 0..6) { "transfer-invalid-cover" }
        }
    }

    /** Files under engines/ must sit under the storage and state keys of a listed engine binding. */
    fun validateEngineProgress(files: List<Entry>, bindings: JSONArray) {
        val parsed = (0 until bindings.length()).map { NativeEngineStorage.parse(bindings.getJSONObject(it)) }
        val storageKeys = parsed.map(NativeEngineStorage::storageKey).toSet()
        val stateKeys = parsed.map { NativeEngineStorage.storageKey(it) + "/" + NativeEngineStorage.stateKey(it) }.toSet()
        // engines/K/states/S/a.state passes only if K is a storage key and K/S a state key;
        // engines/K alone has too few parts.
        for (file in files.filter { it.path.startsWith("engines/") }) {
            val parts = file.path.split('/')
            require(parts.size >= 3 && parts[1] in storageKeys) { "transfer-invalid-engine-save" }
            if (parts[2] == "states") require(parts.size >= 5 && "${parts[1]}/${parts[3]}" in stateKeys) { "transfer-invalid-engine-save" }
        }
    }

    /** Content of a built-in system: the entry must exist; a cartridge entry must be a non-empty file. */
    fun validateGame(systemId: String, entryPoint: String, incoming: File) {
        // An empty entry point checks incoming itself; otherwise the entry must resolve inside
        // incoming.
        val entry = if (entryPoint.isEmpty()) incoming else safe(incoming, entryPoint)
        // RPG Maker content may be a file or a folder; any other system needs a non-empty file.
        require(if (systemId == "rpgmaker") entry.exists() else entry.isFile && entry.length() > 0) { "transfer-invalid-game" }
    }

    fun limitations(descriptor: GameDescriptor, content: Content): JSONArray =
        JSONArray().also { if (webProject(descriptor, content)) it.put("rpgmaker-mv-mz-native-saves-unavailable") }

    fun metadata(descriptor: GameDescriptor, content: Content, contentFingerprint: String, progress: List<Entry>): JSONObject {
        // Saves count as battery when there is a battery file, a runtime file or a file in an
        // engine's runtime folder, and as states when any path ends in .state.
        val kinds = listOfNotNull(
            "battery".takeIf { progress.any { it.path == "battery.sav" || it.path.startsWith("runtime/") || it.path.matches(Regex("engines/[a-f0-9]{64}/runtime/.+")) } },
            "states".takeIf { progress.any { it.path.endsWith(".state") } },
        )
        // savesRevision covers every progress entry, the cover included, while coverRevision
        // covers only cover.png.
        return JSONObject().put("gameId", descriptor.id.value).put("title", descriptor.title)
            .put("systemId", descriptor.systemId).put("entryPoint", content.entry)
            .put("contentFingerprint", contentFingerprint).put("savesRevision", fingerprint("saves", progress))
            .put("saveKinds", JSONArray(kinds)).put("saveFiles", progress.size)
            .put("coverRevision", fingerprint("cover", coverEntries(descriptor, content)))
            .put("sourcePlatform", layout.platform).put("limitations", limitations(descriptor, content))
    }
}
