/*
 * Carries out one resource-pack request for one owner. It first re-checks the grant, deletes
 * orphaned upload files and uploads idle for over ten minutes, validates the argument array, then
 * dispatches on the method name with the "resourcePacks." prefix removed. Each pack is a JSON
 * manifest carrying a revision, a recorded source fingerprint and a file list. File content
 * arrives in three calls that must come in order: beginFile registers an upload and creates an
 * empty file, write appends chunks, and commitFile verifies the file and moves it into the pack.
 * Branches that save or bump a manifest, or delete a pack, call checkGrant again just before
 * writing.
 */
package com.pelririo.nelkano.application

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Validates and applies a single resource-pack operation on behalf of one owner. */
internal class GameResourcePacksOperation(
    private val packs: GameResourcePacks,
    private val owner: String,
    private val granted: () -> Boolean,
    private val args: JSONArray,
    private val method: String
) {
    /** Executes the requested pack-management endpoint. */
    suspend fun run(): Any {
        // Runs before any cleanup, so the sweep and the expiry below only happen after the grant
        // check has been passed.
        packs.checkGrant(owner, granted)
        // Delete leftover upload files on disk that no tracked upload refers to.
        if (packs.sweep.remove(owner)) {
            // Collects the file paths of every tracked upload, whatever its owner, so any file in
            // this owner's root that still backs a live upload is kept.
            val pending = packs.uploads.values.map { it.file.absolutePath }.toSet()
            packs.ownerRoot(owner).listFiles().orEmpty().filter {
                // Matches "upload-" followed by exactly 36 lowercase hex or hyphen characters,
                // which is the shape of the names created from UUID strings in beginFile.
                it.name.matches(Regex("upload-[a-f0-9-]{36}")) && it.absolutePath !in pending
            }.forEach {
                // A matching name that is a symbolic link or a directory throws here instead of
                // being deleted.
                require(!Files.isSymbolicLink(it.toPath()) && it.isFile) { "pack-upload-file-type" }
                check(it.delete())
            }
        }
        // Drop uploads untouched for more than ten minutes.
        packs.uploads.filterValues { System.currentTimeMillis() - it.touched > 600_000 }.keys.toList()
            .forEach { packs.uploads.remove(it)?.file?.delete() }
        // A missing or non-object first element gives an empty payload; the next check then
        // rejects the non-object case.
        val payload = args.optJSONObject(0) ?: JSONObject()
        require(args.length() <= 1 && (args.length() == 0 || args[0] is JSONObject)) { "pack-invalid-arguments" }
        // Only capabilities and list accept zero arguments; every other method needs exactly one
        // object.
        require(method in setOf("resourcePacks.capabilities", "resourcePacks.list") || args.length() == 1) { "pack-invalid-arguments" }
        return when (method.removePrefix("resourcePacks.")) {
            "capabilities" -> {
                // The limits listed here match the ones enforced below, for example the 64 KiB
                // chunk size used by write and readFile.
                val result = JSONObject()
                    .put("mode", "file-overlays")
                    .put("singleFileReplacement", true)
                    .put("projectAssets", false)
                    .put("gpuTextureInjection", false)
                    .put("maxChunkBytes", 64 * 1024)
                    .put("maxPackBytes", packs.maxBytes)
                    .put("maxMetadataBytes", 95 * 1024)
                    .put("changesRequireClosedSession", true)
                if (payload.has("gameId")) {
                    val (game, file) = packs.resolve(payload.getString("gameId"))
                    // Any exception from source counts as unavailable; the exception itself is
                    // discarded.
                    val available = runCatching { packs.source(game, file) }.isSuccess
                    result.put("available", available)
                        .put("projectAssets", available && file.parentFile.name.endsWith(".project"))
                    if (!available) result.put("reason", "pack-writable-project-unavailable")
                }
                result
            }
            "create" -> {
                val packId = payload.getString("id")
                // A pack counts as existing when its pack.json is present.
                require(!packs.packRoot(owner, packId).resolve("pack.json").exists()) { "pack-already-exists" }
                // With 31 packs a new one is allowed; at 32 it is rejected.
                require(packs.all(owner).size < 32) { "pack-limit" }
                val (game, file) = packs.resolve(payload.getString("gameId"))
                val source = packs.source(game, file)
                val label = payload.getString("label")
                require(label.isNotBlank() && label.length <= 128)
                // New packs start disabled at revision 1 with an empty file list. The stored
                // source fingerprint is what enable compares against later.
                JSONObject().put("packId", packId).put("gameId", game.id.value).put("label", label)
                    .put("enabled", false).put("revision", 1).put("source", packs.fingerprint(source))
                    .put("files", JSONArray()).also { packs.metadataBudget(owner, it); packs.checkGrant(owner, granted); packs.save(owner, it) }
            }
            "enable" -> {
                val manifest = packs.manifest(owner, payload.getString("packId"))
                // The caller must send the manifest's current revision, so a stale client gets
                // pack-revision-conflict instead of overwriting newer changes.
                require(manifest.getLong("revision") == payload.getLong("expectedRevision")) { "pack-revision-conflict" }
                val enabled = payload.getBoolean("enabled")
                // Disabling skips every check, so a pack whose source has changed can still be
                // turned off.
                if (enabled) {
                    require(manifest.getJSONArray("files").length() > 0) { "pack-empty" }
                    val (game, file) = packs.resolve(manifest.getString("gameId"))
                    val source = packs.source(game, file)
                    require(packs.fingerprint(source) == manifest.getString("source")) { "pack-source-changed" }
                    packs.verify(owner, manifest)
                }
                packs.checkGrant(owner, granted)
                packs.bump(owner, manifest.put("enabled", enabled))
            }
            "remove" -> {
                val manifest = packs.manifest(owner, payload.getString("packId"))
                require(manifest.getLong("revision") == payload.getLong("expectedRevision")) { "pack-revision-conflict" }
                // An enabled pack has to be disabled before it can be removed.
                require(!manifest.getBoolean("enabled")) { "pack-enabled" }
                packs.checkGrant(owner, granted)
                // Deletes the whole pack directory; check throws if deleteRecursively reports
                // failure, which can leave part of the pack deleted.
                check(packs.packRoot(owner, manifest.getString("packId")).deleteRecursively())
                true
            }
            "list" -> JSONArray(packs.all(owner).filter { !payload.has("gameId") || it.getString("gameId") == payload.getString("gameId") })
            "beginFile" -> {
                val packId = payload.getString("packId")
                val manifest = packs.manifest(owner, packId)
                require(!manifest.getBoolean("enabled")) { "pack-enabled" }
                val path = payload.getString("path")
                packs.validPath(path)
                val size = payload.getLong("size")
                val hash = payload.getString("sha256")
                // A size of zero is allowed and maxBytes is inclusive.
                require(size in 0..packs.maxBytes && hash.matches(packs.hashPattern))
                val (game, file) = packs.resolve(manifest.getString("gameId"))
                val source = packs.source(game, file)
                // Sources marked single accept only the one entry path.
                if (source.single) require(path == source.entry) { "pack-single-entry-only" }
                val activeForOwner = packs.uploads.values.count { it.owner == owner }
                val activeBytes = packs.uploads.values.filter { it.owner == owner }.sumOf { it.size }
                val globalBytes = packs.uploads.values.sumOf { it.size }
                // Per owner there may be at most 3 active uploads before this one, and at most 15
                // overall. Bytes count declared sizes. Example with maxBytes 100: if the owner has
                // 60 pending, a size of 50 gives 110 and is rejected.
                require(activeForOwner < 4 && packs.uploads.size < 16 && activeBytes + size <= packs.maxBytes && globalBytes + size <= 4 * packs.maxBytes) { "pack-upload-quota" }
                val id = UUID.randomUUID().toString()
                // The file is created empty, so write's first offset must be 0.
                val upload = packs.ownerRoot(owner).resolve("upload-$id").apply { createNewFile() }
                packs.uploads[id] = GameResourcePacks.Upload(owner, manifest.getString("packId"), path, size, hash, upload)
                JSONObject().put("id", id).put("maxChunkBytes", 64 * 1024)
            }
            "write" -> {
                val upload = packs.upload(owner, payload.getString("id"))
                val data = Base64.getDecoder().decode(payload.getString("dataBase64"))
                val offset = payload.getLong("offset")
                // The offset must equal the current file length, so chunks are appended strictly
                // in order with no gaps or overwrites. Example: after 65536 bytes the next offset
                // must be 65536. A zero-size upload cannot take any write and goes straight to
                // commit.
                require(data.size in 1..64 * 1024 && offset == upload.file.length() && offset + data.size <= upload.size) { "pack-invalid-offset" }
                upload.file.appendBytes(data)
                JSONObject().put("written", data.size).put("offset", upload.file.length())
            }
            "commitFile" -> {
                val id = payload.getString("id")
                val upload = packs.upload(owner, id)
                val manifest = packs.manifest(owner, upload.pack)
                require(!manifest.getBoolean("enabled")) { "pack-enabled" }
                // Both the exact declared length and the hash have to match.
                require(upload.file.length() == upload.size && packs.hash(upload.file) == upload.hash) { "pack-hash-mismatch" }
                val files = manifest.getJSONArray("files").let { array -> List(array.length()) { array.getJSONObject(it) } }
                // Rejects a path that differs from an existing entry only by case. An exact match
                // is treated as a replacement.
                require(files.none { it.getString("path").equals(upload.path, true) && it.getString("path") != upload.path }) { "pack-path-case-conflict" }
                with(packs) { files.filter { it.getString("path") != upload.path }.fold(mutableMapOf<String, String>()) { seen, entry -> seen.also { it.checkCase(entry.getString("path")) } }.checkCase(upload.path) }
                // The entry being replaced is left out, so only the new size counts. Up to 1023
                // other entries are allowed, which gives at most 1024 after the commit.
                require(files.filter { it.getString("path") != upload.path }.size < 1024 && files.filter { it.getString("path") != upload.path }.sumOf { it.getLong("size") } + upload.size <= packs.maxBytes) { "pack-quota" }
                // Blocks file/directory clashes, case-insensitively: "a/b" cannot coexist with
                // "a/b/c".
                require(files.none { current ->
                    current.getString("path") != upload.path &&
                        (current.getString("path").startsWith("${upload.path}/", true) || upload.path.startsWith("${current.getString("path")}/", true))
                }) { "pack-path-conflict" }
                val updated = files.filter { it.getString("path") != upload.path } + JSONObject().put("path", upload.path).put("size", upload.size).put("sha256", upload.hash)
                // The manifest is changed in memory before the budget check, so a failing check
                // leaves it unsaved.
                manifest.put("files", JSONArray(updated)).also { packs.metadataBudget(owner, it) }
                val destination = packs.safe(packs.packRoot(owner, upload.pack).resolve("data"), upload.path).apply { parentFile.mkdirs() }
                packs.checkGrant(owner, granted)
                packs.move(upload.file, destination)
                // The upload leaves the table only after the move, so a failed move keeps it
                // tracked until it expires.
                packs.uploads.remove(id)
                packs.bump(owner, manifest)
            }
            "removeFile" -> {
                val manifest = packs.manifest(owner, payload.getString("packId"))
                require(!manifest.getBoolean("enabled")) { "pack-enabled" }
                val path = payload.getString("path")
                val file = packs.safe(packs.packRoot(owner, manifest.getString("packId")).resolve("data"), path)
                // A path that is not listed leaves the file list unchanged, but bump still runs.
                manifest.put("files", JSONArray(manifest.getJSONArray("files").let { array -> List(array.length()) { array.getJSONObject(it) } }.filter { it.getString("path") != path }))
                packs.checkGrant(owner, granted)
                // The file is deleted after bump, and the result of the delete is ignored.
                packs.bump(owner, manifest).also { file.delete() }
            }
            "readFile" -> {
                val manifest = packs.manifest(owner, payload.getString("packId"))
                val path = payload.getString("path")
                val files = manifest.getJSONArray("files")
                // Only paths listed in the manifest can be read.
                require((0 until files.length()).any { files.getJSONObject(it).getString("path") == path })
                val file = packs.safe(packs.packRoot(owner, manifest.getString("packId")).resolve("data"), path)
                val offset = payload.getLong("offset")
                val length = payload.getInt("length")
                // An offset equal to the file length is allowed and returns no bytes.
                require(offset in 0..file.length() && length in 1..64 * 1024)
                // Example: for a 100-byte file, offset 90 and length 64 read 10 bytes.
                val bytes = ByteArray(minOf(length.toLong(), file.length() - offset).toInt())
                RandomAccessFile(file, "r").use { random -> random.seek(offset); random.readFully(bytes) }
                // The total size is returned so the caller can page through the file.
                JSONObject().put("size", file.length()).put("dataBase64", Base64.getEncoder().encodeToString(bytes)).put("offset", offset)
            }
            else -> error("unknown-resource-pack-operation")
        }
    }

}
