/*
 * Keeps resource packs per owner on disk, serves a small broker API over them, and builds a merged
 * game directory when a game is prepared. Uploads arrive as numbered chunk files in a per-owner
 * upload directory, are joined and checked on commit, and become a pack.json manifest with a
 * revision counter and an enabled flag. The gate mutex serializes every broker call and prepare,
 * so the plain upload map and the manifests are only touched under it. The active and sweep sets
 * are concurrent because start runs outside the gate. prepare copies the source files and the
 * enabled packs of active owners into staging, checks sizes and SHA-256 hashes throughout, and
 * then moves staging into a fixed view directory.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Stores per-owner resource packs and builds merged game views from them.
class GameResourcePacks(
    private val directory: File,
    private val views: File,
    // Resolves a game id to its descriptor and source file.
    internal val resolve: suspend (String) -> Pair<GameDescriptor, File>,
    private val withClosedSession: suspend (suspend () -> Any?) -> Any?,
) {
    /**
     * Held for the whole of each call operation and of prepare, so manifest reads, bumps and view
     * building never interleave.
     */
    private val gate = Mutex()
    /**
     * Owners between start and release; checkGrant and prepare only accept owners found here.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by the UUID handle returned from beginUpload; a plain map, read and written only under
     * gate.
     */
    internal val uploads = mutableMapOf<String, Upload>()
    // Owners whose leftover uploads are cleared on their next upload.
    internal val sweep = ConcurrentHashMap.newKeySet<String>()
    /**
     * Matches the lowercase 64-character hex form that both hash functions produce.
     */
    internal val hashPattern = Regex("[a-f0-9]{64}")
    /**
     * 1 GiB, the cap on one source file, on a whole source tree and on a merged view.
     */
    internal val maxBytes = 1024L * 1024 * 1024

    /**
     * root is the directory that entry is relative to; single means only that one file is taken,
     * not the whole tree under root.
     */
    internal data class Source(val root: File, val entry: String, val single: Boolean)

    /**
     * touched is refreshed each time upload() looks the handle up.
     */
    internal data class Upload(
        val owner: String,
        val pack: String,
        val path: String,
        val size: Long,
        val hash: String,
        val file: File,
        var touched: Long = System.currentTimeMillis(),
    )

    /**
     * Checks only the two roots themselves; deeper links are rejected by safe, entries and
     * removeView.
     */
    init {
        // Symlinked storage roots are rejected.
        require(!Files.isSymbolicLink(directory.toPath()) && !Files.isSymbolicLink(views.toPath())) { "pack-directory-symlink" }
    }

    // Marks an owner as active and schedules a sweep of its uploads.
    fun start(owner: String) { active += owner; sweep += owner }

    /**
     * Drops the owner from active first, so checks in later operations fail even before the gate
     * is free, then removes its upload handles and calls delete on each upload's file.
     */
    suspend fun release(owner: String) {
        active -= owner
        gate.withLock {
            uploads.filterValues { it.owner == owner }.keys.toList().forEach { uploads.remove(it)?.file?.delete() }
        }
    }

    /**
     * The directory name is the SHA-256 of the owner string, so the owner text never becomes a
     * path component; it is created on every call.
     */
    internal fun ownerRoot(owner: String): File =
        File(directory, hash(owner.toByteArray())).apply { mkdirs() }

    /**
     * Ids start with a lowercase letter, contain only a-z, 0-9, '.' and '-', and are at most 128
     * characters, so an id cannot contain a slash or be "..".
     */
    internal fun packRoot(owner: String, id: String): File {
        // Each pack lives in its own directory under the owner's root.
        require(Regex("[a-z][a-z0-9.-]{0,127}").matches(id)) { "pack-invalid-id" }; return File(ownerRoot(owner), id)
    }

    /**
     * Throws if the pack directory or its pack.json is missing, which remove and enable rely on to
     * reject unknown ids.
     */
    internal fun manifest(owner: String, id: String): JSONObject =
        JSONObject(File(packRoot(owner, id), "pack.json").readText())

    /**
     * Writes the whole manifest to pack.tmp and then moves it over pack.json, atomically where the
     * file system allows.
     */
    internal fun save(owner: String, p: JSONObject) {
        val file = File(packRoot(owner, p.getString("packId")), "pack.json")
        file.parentFile.mkdirs(); val tmp = File(file.parentFile, "pack.tmp")
        tmp.writeText(p.toString()); move(tmp, file)
    }

    // Increments the revision and saves the manifest.
    internal fun bump(owner: String, p: JSONObject) = p.apply {
        // Returns the same JSONObject, so enable and disable hand back the saved manifest with its
        // new revision.
        put("revision", getLong("revision") + 1); save(owner, this)
    }

    /**
     * Throws IllegalStateException "module-revoked" when the owner was released or the caller's
     * grant is no longer held.
     */
    internal fun checkGrant(owner: String, granted: () -> Boolean) {
        check(owner in active && granted()) { "module-revoked" }
    }

    // Pack paths are relative, slash-separated project paths.
    internal fun validPath(path: String) {
        // 1 to 512 characters and fewer than 64 slashes, so at most 64 components; backslashes,
        // colons and a leading slash are rejected.
        require(path.length in 1..512 && path.count { it == '/' } < 64 && '\\' !in path && ':' !in path && !path.startsWith('/')) {
            "pack-invalid-path"
        }
        // Each component must be non-empty, not "." or "..", free of control and reserved
        // characters, and must not end in a dot or space. The part before the first dot may not be
        // a Windows device name: "img/con.txt" fails because "CON" matches, while "img/cone.txt"
        // passes.
        path.split('/').forEach { part ->
            require(part.isNotEmpty() && part != "." && part != ".." && part.none { it < ' ' || it == '\u007f' || it in "<>\"|?*" } && !part.endsWith('.') && !part.endsWith(' ') && !Regex("CON|PRN|AUX|NUL|COM[0-9\u00b9\u00b2\u00b3]|LPT[0-9\u00b9\u00b2\u00b3]").matches(part.substringBefore('.').uppercase())) { "pack-invalid-path" }
        }
    }

    // Rejects escapes from the root and symlinks along the path.
    internal fun safe(root: File, path: String): File {
        // Runs the textual checks first, then compares canonical paths, so a ".." or a link
        // resolving outside root fails even if the text looked fine.
        validPath(path); val f = File(root, path)
        require(f.canonicalFile.toPath().startsWith(root.canonicalFile.toPath())) { "pack-invalid-path" }
        // Climbs from the target up to and including root itself; checking each level catches a
        // link at any directory along the way.
        var current: File? = f
        while (current != null && current != root.parentFile) {
            require(!Files.isSymbolicLink(current.toPath())) { "pack-symlink-denied" }
            current = current.parentFile
        }
        return f
    }

    // A file inside a project view directory yields the whole view; any other file stands alone.
    internal fun source(game: GameDescriptor, file: File): Source {
        // Directories and the "rpgmaker" system have no single writable entry file, so they are
        // refused here.
        require(game.systemId != "rpgmaker" && !file.isDirectory) { "pack-writable-project-unavailable" }
        // If an ancestor is named like a view directory (64 hex characters plus ".project", as
        // prepare creates), the entry is taken relative to that view.
        var d = file.parentFile
        while (d != null) {
            if (d.name.matches(Regex("[a-f0-9]{64}\\.project"))) {
                return Source(d, file.relativeTo(d).invariantSeparatorsPath, false)
            }
            d = d.parentFile
        }
        // Otherwise only the file itself is used, with its parent as root.
        return Source(file.parentFile, file.name, true)
    }

    /**
     * Returns (relative path, file) pairs, validating every path and enforcing the file-count and
     * byte limits as it goes.
     */
    private fun entries(s: Source): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>(); var bytes = 0L
        val seen = mutableMapOf<String, String>()
        fun add(path: String, f: File) {
            validPath(path); val len = f.length()
            // out.size is checked before appending, so at most 16,384 files. The running total
            // stays at or below maxBytes because each length must fit into what is left.
            require(len in 0..maxBytes && len <= maxBytes - bytes && out.size < 16_384) { "pack-source-too-large" }
            seen.checkCase(path); bytes += len; out += path to f
        }
        // A single source yields exactly one entry and returns early.
        if (s.single) safe(s.root, s.entry).let {
            require(it.isFile) { "pack-source-unavailable" }; add(s.entry, it); return out
        }
        // walkTopDown is lazy, so onEach runs on each node just before forEach sees it, and the
        // limits stop the walk early. More than 32,768 nodes, directories included, is rejected.
        var visited = 0
        s.root.walkTopDown().onEach {
            require(++visited <= 32_768 && !Files.isSymbolicLink(it.toPath())) { "pack-source-too-large-or-symlink" }
            // seen is shared with add, so a file's path is registered twice; putIfAbsent returns
            // the same spelling the second time, so that never throws.
            if (it != s.root) { val path = it.relativeTo(s.root).invariantSeparatorsPath; validPath(path); seen.checkCase(path) }
        }.forEach { if (it.isFile) add(it.relativeTo(s.root).invariantSeparatorsPath, it) else require(it.isDirectory) { "pack-source-file-type" } }
        return out
    }

    // Rejects paths that differ from an already seen path only in letter case.
    internal fun MutableMap<String, String>.checkCase(path: String) {
        // Registers every prefix of the path. After "Img/a.png", the key "img" maps to "Img", so a
        // later "img/b.png" finds "Img" under "img" and throws.
        var current = ""
        for (part in path.split('/')) {
            current = if (current.isEmpty()) part else "$current/$part"
            putIfAbsent(current.lowercase(), current)?.takeIf { it != current }?.let { throw IllegalArgumentException("pack-path-case-conflict") }
        }
    }

    /**
     * Hashes one line per file, "path:length:sha256", sorted by path and joined with newlines, so
     * any rename, resize or content change alters the result.
     */
    internal fun fingerprint(source: Source): String =
        entries(source).sortedBy { it.first }.joinToString("\n") { "${it.first}:${it.second.length()}:${hash(it.second)}" }.toByteArray().let(::hash)

    // Loads every manifest stored for an owner.
    internal fun all(owner: String): List<JSONObject> =
        ownerRoot(owner).listFiles().orEmpty().filter { it.isDirectory && File(it, "pack.json").isFile }
            .map { manifest(owner, it.name) }

    /**
     * Replaces the candidate's existing entry, if any, and requires the serialized array of all
     * manifests to stay within 97,280 bytes.
     */
    internal fun metadataBudget(owner: String, candidate: JSONObject) {
        val index = all(owner).filter { it.getString("packId") != candidate.getString("packId") } + candidate
        require(JSONArray(index).toString().toByteArray().size <= 97_280) { "pack-metadata-quota" }
    }

    // Runs a broker method under the gate on the IO dispatcher; enable and remove need a closed session.
    suspend fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any? {
        // Built as a lambda so enable and remove can run it inside withClosedSession while other
        // methods run it directly.
        val operation: suspend () -> Any? = {
            gate.withLock {
            withContext(Dispatchers.IO) {
                // The module API sends one object (capabilities and list may send none); the
                // upload broker's calls below take their values in order.
                if (args.length() == 0 || args.opt(0) is JSONObject) {
                    // Those calls go to GameResourcePacksOperation with the same owner, grant,
                    // arguments and method.
                    return@withContext GameResourcePacksOperation(this@GameResourcePacks, owner, granted, args, method).run()
                }
                when (method) {
                    "resourcePacks.list" -> { checkGrant(owner, granted); JSONArray(all(owner)) }
                    "resourcePacks.beginUpload" -> {
                        // Positional arguments: 0 pack id, 1 file name, 2 declared size, 3
                        // expected SHA-256.
                        checkGrant(owner, granted); val name = args.optString(1)
                        require(name.length in 1..255 && '/' !in name) { "pack-invalid-file-name" }
                        validPath(name)
                        // Loops while a sweep is pending, so a start that arrives during the
                        // cleanup triggers another pass.
                        while (sweep.remove(owner)) {
                            uploads.filterValues { it.owner == owner }.keys.toList().forEach { uploads.remove(it)?.file?.delete() }
                        }
                        // One open upload per owner and at most 64 across all owners.
                        require(uploads.values.none { it.owner == owner }) { "pack-upload-active" }
                        require(uploads.size < 64) { "pack-upload-quota" }
                        // The handle is a random UUID that names the chunk directory under
                        // .uploads/<owner hash>/. packRoot is called on the pack id only to
                        // validate it.
                        UUID.randomUUID().toString().also {
                            uploads[it] = Upload(owner, args.optString(0).also { id -> packRoot(owner, id) }, name, args.optLong(2), args.optString(3).also {
                                require(hashPattern.matches(it)) { "pack-invalid-checksum" }
                            }, File(File(File(directory, ".uploads"), hash(owner.toByteArray())), it).apply { mkdirs() })
                        }
                    }
                    "resourcePacks.appendUpload" -> {
                        checkGrant(owner, granted); val id = args.optString(0)
                        val e = upload(owner, id)
                        val seq = args.optInt(1)
                        val bytes = java.util.Base64.getDecoder().decode(args.optString(2).also {
                            require(it.isNotBlank() && it.length <= 349_528) { "pack-chunk-too-large" }
                        })
                        // Part files are named by zero-padded sequence, so names sort in numeric
                        // order; for example seq 7 becomes 00000007.part.
                        val next = File(e.file, "%08d.part".format(seq))
                        // A part that already exists may only be resent with identical bytes; it
                        // is accepted without being rewritten.
                        if (next.exists()) require(bytes.size.toLong() == next.length() && hash(next) == hash(bytes)) { "pack-upload-retry" }
                        else {
                            val sent = e.file.listFiles().orEmpty().filter { "\\d{8}\\.part".toRegex().matches(it.name) }.sumOf { it.length() }
                            // The part count is the size divided by 49,152, rounded up: 100,000
                            // bytes gives 149,151 / 49,152 = 3 parts, seq 0 to 2.
                            val max = (e.size + 49_152L - 1L) / 49_152L
                            // A chunk is capped at 49,152 bytes and at the bytes not yet received,
                            // so the parts together can never exceed the declared size.
                            require(seq in 0 until max && bytes.size.toLong() <= 49_152L.coerceAtMost(e.size - sent)) { "pack-upload-sequence" }
                            // Removes temp files left by an interrupted append before writing this
                            // chunk through a temp file and a move.
                            e.file.listFiles().orEmpty().filter { it.name.matches(Regex("\\.\\d{8}\\.temp")) }.forEach(File::delete)
                            val temp = File(e.file, ".%08d.temp".format(seq))
                            temp.writeBytes(bytes); move(temp, next)
                        }
                        "ok"
                    }
                    "resourcePacks.commitUpload" -> {
                        checkGrant(owner, granted); val id = args.optString(0)
                        val e = upload(owner, id)
                        synchronized(e) {
                        // Same rounded-up part count as in appendUpload.
                        val parts = (e.size + 49_152 - 1) / 49_152
                        // Sorting by name equals sorting by sequence because of the fixed
                        // eight-digit width; inside the join each file must sit at its own index,
                        // so gaps fail.
                        val actual = e.file.listFiles().orEmpty().filter { it.name.matches("\\d{8}\\.part".toRegex()) }.sortedBy { it.name }
                        require(actual.size.toLong() == parts) { "pack-upload-incomplete" }
                        val joined = File(e.file, "joined.bin"); var count = 0L
                        joined.outputStream().use { out ->
                            actual.forEachIndexed { index, file -> require(file.name == "%08d.part".format(index)); file.inputStream().use { count += it.copyTo(out) } }
                        }
                        // The joined bytes must match the declared size and checksum, and must
                        // begin with the ZIP local-file-header signature "PK" 3 4.
                        require(count == e.size && hash(joined) == e.hash && joined.length() >= 4 && joined.inputStream().use { input -> val header = ByteArray(4); input.read(header) == 4 && header.contentEquals(byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4)) }) { "pack-upload-corrupt" }
                        // An existing pack with the same game and source is treated as a retry.
                        val live = File(packRoot(owner, e.pack), "pack.json").takeIf(File::isFile)?.let { manifest(owner, e.pack) }
                        // When live is null, null never equals a String, so this early return only
                        // happens for an existing manifest.
                        if (live?.get("gameId") == args.optString(1) && live?.getString("source") == args.optString(2)) return@withContext live
                        require(live == null) { "pack-conflict" }
                        // The budget is checked with only packId and gameId, before the chunks are
                        // deleted and the manifest saved.
                        metadataBudget(owner, JSONObject().put("packId", e.pack).put("gameId", args.optString(1)))
                        uploads.remove(id)?.file?.deleteRecursively()
                        // New packs start at revision 1, disabled, with an empty file list.
                        JSONObject().put("packId", e.pack).put("revision", 1).put("gameId", args.optString(1)).put("source", args.optString(2)).put("files", JSONArray()).put("enabled", false).also { save(owner, it) }
                        }
                    }
                    "resourcePacks.abortUpload" -> {
                        checkGrant(owner, granted)
                        uploads.remove(args.optString(0).also {
                            require(uploads[it]?.owner == owner) { "pack-handle-owner" }
                        })?.file?.deleteRecursively(); "ok"
                    }
                    "resourcePacks.enable" -> {
                        // Arguments: pack id, the revision the caller saw, and the source
                        // fingerprint it expects.
                        checkGrant(owner, granted); val p = manifest(owner, args.optString(0))
                        val g = p.getString("gameId")
                        require(p.getLong("revision") == args.optLong(1)
                            && p.getString("source") == args.optString(2)) { "pack-stale-revision" }
                        // Other packs of the same owner for the same game are disabled and bumped
                        // first, so at most one of this owner's packs is enabled per game.
                        all(owner).filter { it.getString("packId") != p.getString("packId") && it.getString("gameId") == g }
                            .forEach { it.put("enabled", false).let { stale -> bump(owner, stale) } }
                        // The content check runs before the enable is saved, so a corrupt pack
                        // stays disabled.
                        verify(owner, p); bump(owner, p.put("enabled", true))
                    }
                    "resourcePacks.disable" -> {
                        checkGrant(owner, granted); val id = args.optString(0); val p = manifest(owner, id)
                        // The revision check still applies, so a stale client cannot disable a
                        // pack that changed since it read it.
                        require(p.getLong("revision") == args.optLong(1)) { "pack-stale-revision" }
                        p.put("enabled", false); bump(owner, p) // Disabling a broken entry must work.
                    }
                    "resourcePacks.remove" -> {
                        // manifest() is called only so that an unknown id throws before anything
                        // is renamed.
                        checkGrant(owner, granted); val id = args.optString(0); manifest(owner, id)
                        val r = packRoot(owner, id)
                        // The rename takes the pack off its id path at once; System.nanoTime keeps
                        // the temporary name unique before the slower recursive delete.
                        val t = File(ownerRoot(owner), "$id.${System.nanoTime()}.removing")
                        check(r.renameTo(t)) { "pack-remove-failed" }; t.deleteRecursively(); "removed"
                    }
                    else -> throw IllegalArgumentException("operation-not-supported")
                }
            }
            }
        }
        // Only these two methods need the session closed while they run.
        if (method in setOf("resourcePacks.enable", "resourcePacks.remove")) return withClosedSession(operation)
        return operation()
    }

    internal fun upload(owner: String, id: String): Upload {
        // Unknown handles fail with IllegalStateException and another owner's handle with
        // IllegalArgumentException.
        val upload = checkNotNull(uploads[id]) { "pack-handle-not-found" }
        require(upload.owner == owner) { "pack-handle-owner" }
        upload.touched = System.currentTimeMillis()
        return upload
    }

    /**
     * Every listed file must exist under the pack's data directory and match its recorded size and
     * SHA-256.
     */
    internal fun verify(owner: String, p: JSONObject) {
        val files = p.getJSONArray("files")
        repeat(files.length()) { index ->
            val entry = files.getJSONObject(index)
            val file = safe(File(packRoot(owner, p.getString("packId")), "data"), entry.getString("path"))
            require(file.isFile && file.length() == entry.getLong("size")
                && hash(file) == entry.getString("sha256")) { "pack-content-corrupt" }
        }
    }

    // Builds the game's view: its source files overlaid with the enabled packs of all active owners.
    suspend fun prepare(game: GameDescriptor): GameDescriptor = gate.withLock {
        withContext(Dispatchers.IO) {
        // Owners are sorted, then each owner's packs by id. Later rows overwrite earlier ones in
        // staging, so this order decides which same-path file wins.
        val rows = active.sorted().flatMap { owner -> all(owner).filter { it.getString("gameId") == game.id.value && it.getBoolean("enabled") }.sortedBy { it.getString("packId") }.map { owner to it } }
        // With no enabled packs the descriptor comes back unchanged and no view is built.
        if (rows.isEmpty()) return@withContext game
        // Packs record the fingerprint of the source they were built against, and every pack must
        // match the one observed now.
        val source = source(game, resolve(game.id.value).second)
        val observed = fingerprint(source)
        rows.forEach { (owner, p) -> check(owner in active) { "module-revoked" }
            require(p.getString("source") == observed) { "pack-source-changed" }; verify(owner, p) }
        val listed = entries(source)
        // entries is read a second time, so its fingerprint is rebuilt in the same format and
        // compared to observed, in case the files changed between the two reads.
        val expected = listed.associate { (path, file) -> path to (file.length() to hash(file)) }
        require(expected
            .toSortedMap().entries.joinToString("\n") { "${it.key}:${it.value.first}:${it.value.second}" }
            .toByteArray().let(::hash) == observed) { "pack-source-changed" }
        // sourceCase rejects case-only clashes across the source and all packs. targetCase maps
        // lowercase paths to sizes to find file/directory clashes.
        val sourceCase = mutableMapOf<String, String>(); val targetCase = TreeMap<String, Long>()
        listed.forEach { (path, file) -> sourceCase.checkCase(path); targetCase[path.lowercase()] = file.length() }
        rows.forEach { (_, p) -> val files = p.getJSONArray("files"); repeat(files.length()) { i ->
            val path = files.getJSONObject(i).getString("path"); sourceCase.checkCase(path)
            // No ancestor of a pack path may already be a file; for example "data" as a file
            // blocks "data/x.png".
            val key = path.lowercase(); var slash = key.indexOf('/')
            while (slash >= 0) { require(!targetCase.containsKey(key.substring(0, slash))) { "pack-path-conflict" }; slash = key.indexOf('/', slash + 1) }
            // ceilingKey("key/") is the smallest key at or after "key/"; if it starts with "key/",
            // the path is already a directory and cannot become a file.
            require(targetCase.ceilingKey("$key/")?.startsWith("$key/") != true) { "pack-path-conflict" }
            targetCase[key] = files.getJSONObject(i).getLong("size") } }
        // Equal keys overwrite their size, so the limits apply to the merged result, not to the
        // sum of all inputs.
        require(targetCase.size <= 16_384 && targetCase.values.sum() <= maxBytes) { "pack-view-too-large" }
        // Derived only from the game id, so repeated prepares of one game reuse the same view and
        // staging names, which match the pattern source() looks for.
        val session = "nelkano-pack-view:${game.id.value}".toByteArray().let(::hash)
        val final = File(views, "$session.project"); val staging = File(views, "$session.staging")
        if (staging.exists()) staging.removeView()
        check(staging.mkdirs() || staging.isDirectory)
        // Each copy is checked again after writing, since source or pack files may change between
        // verification and copy.
        try {
            listed.forEach { (path, file) ->
                safe(staging, path).apply { parentFile.mkdirs(); file.copyTo(this, true)
                    val value = expected.getValue(path)
                    require(length() == value.first && hash(this) == value.second) { "pack-source-changed" } } }
            rows.forEach { (owner, p) ->
                repeat(p.getJSONArray("files").length()) { index -> val entry = p.getJSONArray("files").getJSONObject(index)
                    val path = entry.getString("path")
                    val source = safe(File(packRoot(owner, p.getString("packId")), "data"), path)
                    safe(staging, path).apply { parentFile.mkdirs(); source.copyTo(this, true)
                        require(length() == entry.getLong("size") && hash(this) == entry.getString("sha256")) { "pack-content-corrupt" } } } }
            // The source is fingerprinted again and the owners checked again just before
            // publishing, so a change or revocation during the copy aborts the build.
            require(fingerprint(source) == observed) { "pack-source-changed" }; rows.forEach { check(it.first in active) { "module-revoked" } }
            // An existing view is only replaced if it has the marker file written below.
            if (final.exists()) { require(File(final, ".nelkano-pack-view").isFile) { "pack-view-conflict" }; final.removeView() }
            File(staging, ".nelkano-pack-view").writeText(game.id.value); move(staging, final)
            // The returned descriptor points at the same entry path inside the view.
            game.copy(content = ResourceRef(File(final, source.entry).path))
        } finally { if (staging.exists()) staging.removeView() }
        }
    }

    // Deletes a view directory tree, only strictly inside the views root.
    private fun File.removeView() {
        // Rejects a link, anything outside the views root, and the root itself.
        val root = views.canonicalFile.toPath()
        require(!Files.isSymbolicLink(toPath()) && canonicalFile.toPath().startsWith(root)
            && canonicalFile.toPath() != root) { "pack-view-cleanup-path" }
        // Reverse order puts children before their parents, so each directory is empty when it is
        // deleted.
        Files.walk(toPath()).use { it.sorted(Comparator.reverseOrder()).forEach { path -> Files.delete(path) } }
    }

    /**
     * Tries an atomic replace and falls back to a plain replace when the file system cannot move
     * atomically.
     */
    internal fun move(from: File, to: File) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Reads in 64 KiB blocks, so large files are hashed without being loaded whole, and returns
     * lowercase hex.
     */
    internal fun hash(file: File): String = file.inputStream().use { input ->
        MessageDigest.getInstance("SHA-256").let { digest ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Same hex format as the file version, so their results can be compared directly.
     */
    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
