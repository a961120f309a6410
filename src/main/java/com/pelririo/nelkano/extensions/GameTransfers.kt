/*
 * Runs the modules' transfers.* requests: call checks the grant, the argument count and the
 * capability each method needs, then opens or finds a Transfer and hands it, with this object, to
 * the helper classes that export, read, save, write and commit it. Every Transfer lives in the
 * shared map under its own directory below root. It stays usable only while it is flagged live, is
 * still the mapped instance and the module's grant holds. The archive and extract pair set the
 * archive layout, manifest first, and check every file against its manifest size and hash on the
 * way back in.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.GameTransferStore
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The modules' game and save transfers (JS transfers.*). A transfer is a private archive
 * ("nelkano-transfer/1": manifest.json, then each file under files/) that a module exports and
 * reads by chunks or saves through the document picker, or writes by chunks and commits into the
 * library through the [GameTransferStore].
 */
class GameTransfers(
    private val store: GameTransferStore?,
    private val root: File,
    internal val documents: ModuleDocumentExchange = UnavailableModuleDocuments,
) {
    /**
     * One open transfer owned by one module; exports and imports alike keep their bytes in the
     * archive file inside the transfer's own directory.
     */
    class Transfer(
        val id: String,
        val owner: String,
        val kind: String,
        val importing: Boolean,
        val gameId: String,
        val directory: File,
    ) {
        /**
         * Cleared by discard; volatile, so a loop running on another thread sees the close.
         */
        @Volatile var live = true
        /**
         * The declared byte count; commit requires both received and the archive length to equal
         * it.
         */
        var size = 0L
        var received = 0L
        /**
         * The expected lowercase hex SHA-256 of the whole archive, compared by commit.
         */
        var sha256 = ""
        /**
         * When set, commit accepts only an expectedRevision equal to it.
         */
        var reviewedRevision: String? = null
        val archive = File(directory, "archive")
    }

    class Entry(val path: String, val size: Long, val sha256: String)

    /** A transfer manifest and its files by path. */
    class Manifest(val json: JSONObject, val files: Map<String, Entry>)

    /**
     * Open transfers by id; a transfer removed from this map is no longer live, even if its flag
     * is still set.
     */
    private val transfers = ConcurrentHashMap<String, Transfer>()

    init {
        // Transfers live only as long as the process: archives left by an earlier one are dropped.
        root.deleteRecursively()
    }

    suspend fun call(owner: String, method: String, args: JSONArray, caps: Set<String>, granted: () -> Boolean): Any {
        check(granted()) { "module-revoked" }
        // Takes at most one argument, an options object; without it an empty object is used, so
        // methods that need an id or gameId fail on lookup.
        require(args.length() <= 1) { "invalid-arguments" }
        val spec = args.optJSONObject(0) ?: JSONObject()
        fun need(capability: String) = require(capability in caps) { "permission-denied" }
        fun backend() = checkNotNull(store) { "transfers-unavailable" }
        // gameId must be 1 to 128 characters long.
        fun game() = spec.getString("gameId").also { require(it.length in 1..128) { "invalid-game-id" } }
        return when (method) {
            "transfers.capabilities" -> JSONObject().put("available", store != null)
                .put("game", "library.transfer" in caps).put("saves", "saves.transfer" in caps)
                .put("cover", "library.cover" in caps && store?.coverSupported == true)
                .put("documents", documents.available).put("maxChunkBytes", 65536)
            "transfers.inspect" -> {
                // inspect needs either one of the two transfer capabilities.
                require("library.transfer" in caps || "saves.transfer" in caps) { "permission-denied" }
                backend().inspect(game())
            }
            "transfers.exportGame", "transfers.exportSaves" -> {
                val kind = if (method == "transfers.exportGame") "game" else "saves"
                need(if (kind == "game") "library.transfer" else "saves.transfer")
                val game = game()
                snapshotTransfer(open(owner, kind, false, game), backend(), game, kind, granted)
            }
            "transfers.exportCover" -> {
                need("library.cover")
                val game = game()
                GameTransfersExportCover(backend(), game, open(owner, "cover", false, game), this, granted)()
            }
            "transfers.pickSaves" -> {
                need("saves.transfer")
                val game = game()
                importTransfer(open(owner, "saves", true, game), owner, granted, backend(), game)
            }
            "transfers.beginImport" -> {
                val kind = spec.getString("kind")
                // An unknown kind is refused before any directory is created.
                need(when (kind) { "game" -> "library.transfer"; "saves" -> "saves.transfer"; "cover" -> "library.cover"; else -> throw IllegalArgumentException("transfer-invalid-kind") })
                // Covers must be 24 to 16,777,216 bytes (16 MiB); games and saves must be 22 to
                // 68,719,476,736 bytes (64 GiB).
                val size = if (kind == "cover") integer(spec.get("size"), 24, 16_777_216) else integer(spec.get("size"), 22, 68719476736L)
                // The hash must be exactly 64 lowercase hex characters, the form hex produces.
                val sha = (spec.get("sha256") as? String)?.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: throw IllegalArgumentException("invalid-transfer-hash")
                // Called only so that a missing store fails before a transfer is opened.
                backend()
                // Only cover imports are tied to a game; other kinds carry an empty gameId.
                finishTransfer(open(owner, kind, true, if (kind == "cover") game() else ""), size, sha)
            }
            "transfers.read" -> GameTransfersRead(find(owner, spec), this, spec, granted)()
            "transfers.save" -> {
                // The name must be 1 to 128 characters long and contain no slash.
                val name = (spec.get("name") as? String)?.takeIf { it.length in 1..128 && '/' !in it } ?: throw IllegalArgumentException("invalid-transfer-name")
                GameTransfersSave(find(owner, spec), this, granted, owner, name)()
            }
            "transfers.write" -> GameTransfersWrite(find(owner, spec), this, spec, granted)()
            "transfers.commit", "transfers.commitCover" -> GameTransfersCommit(find(owner, spec), method, spec, this, backend(), granted)()
            "transfers.close", "transfers.abort" -> { discard(find(owner, spec)); true }
            else -> throw IllegalStateException("unknown-transfer-operation")
        }
    }

    private fun open(owner: String, kind: String, importing: Boolean, game: String): Transfer {
        // An owner may have at most four transfers in the map at once; discard frees a slot.
        require(transfers.values.count { it.owner == owner } < 4) { "transfer-limit" }
        val id = UUID.randomUUID().toString()
        // Each transfer gets a fresh directory named by its id, and mkdirs must create it.
        val directory = File(root, id).apply { check(mkdirs()) { "transfer-directory-unavailable" } }
        return Transfer(id, owner, kind, importing, game, directory).also { transfers[id] = it }
    }

    /**
     * Unknown ids, another owner's ids and closed transfers all fail alike with
     * transfer-unavailable.
     */
    private fun find(owner: String, spec: JSONObject): Transfer =
        transfers[spec.getString("id")]?.takeIf { it.owner == owner && it.live } ?: throw IllegalStateException("transfer-unavailable")

    /** A whole number in [min]..[max]. */
    fun integer(value: Any?, min: Long, max: Long): Long =
        (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 && it.toDouble() in min.toDouble()..max.toDouble() }?.toLong()
            ?: throw IllegalArgumentException("transfer-range")

    /** Canonical base64 of at most one chunk. */
    fun decode(value: Any?): ByteArray {
        val text = value as? String ?: throw IllegalArgumentException("invalid-transfer-bytes")
        // 65,536 bytes encode to 87,384 base64 characters (21,846 groups of four), so longer text
        // cannot hold a valid chunk.
        require(text.length <= 87_384) { "transfer-chunk-size" }
        val bytes = Base64.getDecoder().decode(text)
        // Re-encoding must reproduce the text, so only the padded standard form is accepted;
        // unpadded input decodes but re-encodes differently and is refused.
        require(bytes.size <= 65536 && Base64.getEncoder().encodeToString(bytes) == text) { "invalid-transfer-bytes" }
        return bytes
    }

    /**
     * Comparing identity with the mapped instance keeps a discarded Transfer dead even if another
     * entry shares its id.
     */
    fun live(transfer: Transfer, granted: () -> Boolean) = transfer.live && transfers[transfer.id] === transfer && granted()

    fun checkLive(transfer: Transfer, granted: () -> Boolean) {
        // Revocation is checked first, so it is reported as module-revoked rather than
        // transfer-closed.
        check(granted()) { "module-revoked" }
        check(live(transfer, granted)) { "transfer-closed" }
    }

    fun discard(transfer: Transfer) {
        // The flag drops first so running loops stop at their next check; remove with the value
        // only removes this exact instance.
        transfer.live = false
        transfers.remove(transfer.id, transfer)
        deletePrivate(transfer.directory)
    }

    /** Deletes a file or folder of the transfers' private root. */
    fun deletePrivate(file: File) {
        // Only paths strictly inside root are deleted; root itself and anything outside it are
        // left alone.
        if (file.canonicalPath.startsWith(root.canonicalPath + File.separator)) file.deleteRecursively()
    }

    /**
     * Two lowercase hex digits per byte, matching the manifest hash pattern.
     */
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** SHA-256 of [file]; [tick] runs before each 64 KiB read. */
    fun hash(file: File, tick: () -> Unit): String = MessageDigest.getInstance("SHA-256").run {
        // tick also runs before the final read that reaches the end, so a 100 KiB file triggers it
        // three times: for 64 KiB, for 36 KiB and at the end.
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                tick()
                val read = input.read(buffer)
                if (read < 0) break
                update(buffer, 0, read)
            }
        }
        hex(digest())
    }

    /** The store's snapshot description as a manifest of the transfer's [kind] and [game]. */
    fun manifest(json: JSONObject, kind: String, game: String): Manifest {
        // The snapshot must describe the requested kind and game.
        require(json.getString("kind") == kind && json.getString("gameId") == game) { "transfer-manifest-mismatch" }
        return Manifest(json, entries(json.getJSONArray("files")))
    }

    private fun entries(files: JSONArray): Map<String, Entry> {
        // At most 65,536 file entries are allowed.
        require(files.length() <= 65536) { "transfer-too-many-files" }
        // associate keeps one entry per path, so a repeated path leaves the map smaller than the
        // array and is refused below.
        return (0 until files.length()).map(files::getJSONObject).associate {
            val entry = Entry(it.getString("path"), it.getLong("size"), it.getString("sha256"))
            // Sizes may be zero but not negative, and hashes must be 64 lowercase hex characters.
            require(entry.size >= 0 && Regex("[a-f0-9]{64}").matches(entry.sha256)) { "transfer-invalid-manifest" }
            entry.path to entry
        }.also { require(it.size == files.length()) { "transfer-duplicate-path" } }
    }

    private fun safe(base: File, path: String): File {
        val parts = path.split('/')
        // Segments must be non-empty, so leading, trailing or doubled slashes fail, and may not be
        // . or ..; backslashes are refused too.
        require(path.length <= 4096 && '\\' !in path && parts.none { it.isEmpty() || it == "." || it == ".." }) { "transfer-invalid-path" }
        // The canonical result must still lie inside base, which also catches links that lead out
        // of it.
        return File(base, path).also { require(it.canonicalPath.startsWith(base.canonicalPath + File.separator)) { "transfer-invalid-path" } }
    }

    /** Writes the archive of [manifest]'s files, staged in [raw]. */
    fun archive(transfer: Transfer, manifest: Manifest, raw: File, granted: () -> Boolean) {
        // manifest.json is written first because extract requires it as the first entry; the files
        // follow under files/, sorted by path.
        ZipOutputStream(transfer.archive.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest.json.toString().toByteArray(Charsets.UTF_8))
            for (entry in manifest.files.values.sortedBy { it.path }) {
                // A close or revocation between files aborts the archive with an exception.
                checkLive(transfer, granted)
                zip.putNextEntry(ZipEntry("files/${entry.path}"))
                // Each file is opened through safe, so a manifest path that leaves raw is refused.
                safe(raw, entry.path).inputStream().use { it.copyTo(zip) }
            }
        }
    }

    /** Unpacks the transfer's archive into [directory], checking every file against its manifest. */
    fun extract(transfer: Transfer, directory: File, granted: () -> Boolean): Manifest {
        var manifest: Manifest? = null
        // Entries are streamed one at a time: the first must be the manifest, and every later one
        // must be a manifest file not yet written.
        ZipInputStream(transfer.archive.inputStream().buffered()).use { zip ->
            while (true) {
                val item = zip.nextEntry ?: break
                checkLive(transfer, granted)
                if (manifest == null) {
                    require(item.name == "manifest.json") { "transfer-invalid-archive" }
                    // Reading one byte past 16 MiB shows whether the manifest is too large without
                    // loading any more of it.
                    val text = zip.readNBytes(16 * 1024 * 1024 + 1)
                    require(text.size <= 16 * 1024 * 1024) { "transfer-invalid-archive" }
                    val json = JSONObject(String(text, Charsets.UTF_8))
                    // Only the kind is compared here, not gameId.
                    require(json.getString("kind") == transfer.kind) { "transfer-kind-mismatch" }
                    manifest = Manifest(json, entries(json.getJSONArray("files")))
                    continue
                }
                val entry = manifest!!.files[item.name.removePrefix("files/")]
                // The files/ prefix is required, so an entry named like a bare manifest path is
                // refused.
                require(item.name.startsWith("files/") && entry != null) { "transfer-invalid-archive" }
                val target = safe(directory, entry.path)
                // A repeated archive entry finds its file already written and fails.
                require(!target.exists()) { "transfer-duplicate-path" }
                target.parentFile?.mkdirs()
                var written = 0L
                target.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        written += read
                        // Writing stops as soon as a file exceeds its declared size; files that
                        // are too short are caught by the check below.
                        require(written <= entry.size) { "transfer-file-mismatch" }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        // An archive with no entries has no manifest and is invalid.
        val result = manifest ?: throw IllegalArgumentException("transfer-invalid-archive")
        for (entry in result.files.values) {
            val file = safe(directory, entry.path)
            // Every manifest file must exist with its exact size and hash, so files that are
            // absent from the archive fail here.
            require(file.isFile && file.length() == entry.size && hash(file) { checkLive(transfer, granted) } == entry.sha256) { "transfer-file-mismatch" }
        }
        return result
    }
}
