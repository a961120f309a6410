/*
 * Stores each owner's private files as rows in a JSON entity store and serves them to a caller
 * through named `files.*` operations, including chunked uploads and import or export through a
 * document exchange. `start` issues a fresh lease object per owner and `release` drops it. `call`
 * captures the current lease, and every later step checks that the grant still holds and the same
 * lease object is still registered. Uploads are staged in memory and then written by `put` in a
 * store transaction. `put` enforces optimistic revisions and the count, size and total limits.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.ModuleDocumentExchange
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves many owners; `monitor` serializes access to the lease and staging maps,
 * while file rows live only in `store`.
 */
internal class ExtensionFiles(
    private val store: ExtensionEntityStore,
    private val documents: ModuleDocumentExchange = UnavailableModuleDocuments,
) {
    /**
     * In-memory upload for one file, tied to the lease that was current at `files.begin`, so a
     * restart of the owner orphans it.
     */
    private data class Stage(
        val owner: String,
        val lease: Any,
        val name: String,
        val expected: Long,
        val mime: String,
        val bytes: ByteArrayOutputStream = ByteArrayOutputStream(),
    )

    private val monitor = Any()
    private val leases = mutableMapOf<String, Any>()
    /**
     * Keyed by a random UUID; at most 2 stages per owner and 32 overall.
     */
    private val stages = mutableMapOf<String, Stage>()

    private fun namespace(owner: String) = "$owner/private-files"

    /**
     * Drops the owner's pending uploads and replaces the lease, so any in-flight `call` holding
     * the old lease fails its `current()` checks.
     */
    fun start(owner: String) = synchronized(monitor) {
        stages.entries.removeAll { it.value.owner == owner }
        leases[owner] = Any()
    }

    fun release(owner: String) {
        synchronized(monitor) {
            leases.remove(owner)
            stages.entries.removeAll { it.value.owner == owner }
        }
        // Runs after the monitor is released, so the document exchange is never entered while
        // holding it.
        documents.cancel(owner)
    }

    fun snapshot(owner: String) = store.snapshot(namespace(owner))
    fun restore(owner: String, value: JSONObject) = store.restore(namespace(owner), value)
    fun delete(owner: String) = store.delete(namespace(owner))

    // Returns the stored file only if it is a PNG with an IHDR header and both sides in 1..1024.
    fun image(owner: String, name: String): ByteArray? = synchronized(monitor) {
        // Without an active lease nothing is returned; an invalid name throws rather than
        // returning null.
        if (!leases.containsKey(owner)) return null
        name(name)
        val signature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte(), 26, '\n'.code.toByte())
        store.transaction(namespace(owner)) { state ->
            val row = rows(state).optJSONObject(name) ?: return@transaction null
            if (data(row).getString("mimeType") != "image/png") return@transaction null
            val bytes = decode(data(row).getString("bodyBase64"), 1_048_576)
            // 33 bytes is the smallest PNG holding the signature, one chunk header, the 13-byte
            // IHDR data and its CRC.
            if (bytes.size < 33 || !signature.indices.all { bytes[it] == signature[it] } || bytes.copyOfRange(12, 16).toString(Charsets.US_ASCII) != "IHDR") return@transaction null
            // Reads a big-endian unsigned 32-bit value; bytes 0,0,1,0 at the offset give 256.
            fun dimension(offset: Int) = (0..3).fold(0L) { result, index -> (result shl 8) + (bytes[offset + index].toInt() and 0xff) }
            val width = dimension(16)
            val height = dimension(20)
            if (width !in 1L..1024L || height !in 1L..1024L) return@transaction null
            bytes
        }
    }

    private fun name(value: String) {
        require(Regex("[a-zA-Z0-9][a-zA-Z0-9._-]{0,127}").matches(value)) { "invalid-file-name" }
    }

    private fun mime(value: String) {
        require(value.length <= 128 && Regex("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+").matches(value)) { "invalid-file-mime" }
    }

    /**
     * Accepts only integral numbers from 0 to 2^53-1, so 3.0 passes but 3.5 or -1 throws; it also
     * validates offsets and lengths.
     */
    private fun revision(value: Any?) = ((value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 && it.toDouble() in 0.0..9_007_199_254_740_991.0 }?.toLong()) ?: throw IllegalArgumentException("invalid-file-revision")

    /**
     * Creates the missing `records` and `files` objects inside the given state, so a first access
     * adds them.
     */
    private fun rows(state: JSONObject): JSONObject {
        val records = state.optJSONObject("records") ?: JSONObject().also { state.put("records", it) }
        return records.optJSONObject("files") ?: JSONObject().also { records.put("files", it) }
    }

    private fun data(row: JSONObject) = row.getJSONObject("data")
    private fun summary(row: JSONObject) = JSONObject().put("name", row.getString("id")).put("revision", row.getLong("revision")).put("size", data(row).getInt("size")).put("mimeType", data(row).getString("mimeType"))

    /**
     * The length bound is the Base64 size of `limit` bytes; for 65,536 it is 21,846 groups, or
     * 87,384 characters.
     */
    private fun decode(value: String, limit: Int): ByteArray {
        require(value.length <= ((limit + 2) / 3) * 4) { "file-chunk-size" }
        val bytes = Base64.getDecoder().decode(value)
        // Re-encoding must reproduce the input exactly, so only canonical padded Base64 is
        // accepted.
        require(bytes.size <= limit && Base64.getEncoder().encodeToString(bytes) == value) { "invalid-file-bytes" }
        return bytes
    }

    /**
     * `expected` 0 means the file must not exist yet. A mismatch returns `applied=false` with the
     * current revision before any size checks run.
     */
    private fun put(owner: String, name: String, expected: Long, mime: String, bytes: ByteArray, granted: () -> Boolean) =
        store.transaction(namespace(owner)) { state ->
            check(granted()) { "module-revoked" }
            val files = rows(state)
            val current = files.optJSONObject(name)
            val currentRevision = current?.getLong("revision") ?: 0L
            if (currentRevision != expected) return@transaction JSONObject().put("applied", false).put("revision", currentRevision)
            require(bytes.size <= 1_048_576) { "file-size-limit" }
            require(current != null || files.length() < 16) { "file-count-limit" }
            // Computes the new total as the stored total minus the replaced file plus the new
            // bytes; replacing a 1,000,000-byte file with 1,048,576 bytes beside three full files
            // gives exactly 4,194,304, which passes.
            val total = files.keys().asSequence().sumOf { data(files.getJSONObject(it)).getInt("size").toLong() } - (current?.let { data(it).getInt("size") } ?: 0) + bytes.size
            require(total <= 4_194_304L) { "file-storage-limit" }
            // A file's revision is the namespace-wide counter after this write, so revisions rise
            // across all files, not per file.
            val revision = state.optLong("revision", 0L) + 1L
            require(revision in 1L until 9_007_199_254_740_992L)
            val row = JSONObject().put("type", "files").put("id", name).put("revision", revision).put("data", JSONObject().put("size", bytes.size).put("mimeType", mime).put("bodyBase64", Base64.getEncoder().encodeToString(bytes)))
            // The grant is rechecked just before mutating, since the checks above may take time.
            check(granted()) { "module-revoked" }
            files.put(name, row)
            state.put("revision", revision)
            JSONObject().put("applied", true).put("file", summary(row))
        }

    suspend fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any? {
        check(granted()) { "module-revoked" }
        // The lease is captured once; `current` then compares by identity, so a `release` followed
        // by `start` also counts as revoked.
        val lease = synchronized(monitor) { leases[owner] } ?: throw IllegalStateException("module-revoked")
        val current = { granted() && synchronized(monitor) { leases[owner] === lease } }
        suspend fun payload(kind: String): JSONObject {
            require(args.length() == 1)
            if (kind == "pick") {
                val value = args.getJSONObject(0)
                ExtensionJson.keys(value, setOf("name", "expectedRevision"), setOf("mimeType"))
                val name = value.getString("name")
                name(name)
                val expected = revision(value.get("expectedRevision"))
                val mime = value.optString("mimeType", "application/octet-stream")
                mime(mime)
                // A null result from the exchange is reported as a cancellation and nothing is
                // stored.
                val bytes = documents.pick(owner, name, mime) ?: return JSONObject().put("cancelled", true)
                check(current()) { "module-revoked" }
                return put(owner, name, expected, mime, bytes, current)
            }
            val name = args.getString(0)
            name(name)
            // Copies the row by serializing it, so the bytes are decoded outside the transaction;
            // a missing name throws.
            val row = store.transaction(namespace(owner)) { state -> JSONObject(rows(state).getJSONObject(name).toString()) }
            check(current()) { "module-revoked" }
            val mime = data(row).getString("mimeType")
            val bytes = decode(data(row).getString("bodyBase64"), 1_048_576)
            val saved = documents.export(owner, name, mime, bytes)
            check(current()) { "module-revoked" }
            return JSONObject().put("saved", saved).put("cancelled", !saved)
        }
        // Import and export are handled before the monitor is taken, so the exchange calls are not
        // made while holding it.
        when (method) {
            "files.import" -> return payload("pick")
            "files.export" -> return payload("export")
        }
        return synchronized(monitor) {
            check(current()) { "module-revoked" }
            when (method) {
                "files.capabilities" -> { require(args.length() == 0)
                    JSONObject().put("importExport", documents.available).put("maxFiles", 16).put("maxFileBytes", 1_048_576).put("maxTotalBytes", 4_194_304).put("maxChunkBytes", 65_536) }
                "files.begin" -> { require(args.length() == 1)
                    val value = args.getJSONObject(0)
                    ExtensionJson.keys(value, setOf("name", "expectedRevision"), setOf("mimeType"))
                    val name = value.getString("name")
                    name(name)
                    val expected = revision(value.get("expectedRevision"))
                    val mime = value.optString("mimeType", "application/octet-stream")
                    mime(mime)
                    // Both the per-owner count and the global count are checked before the
                    // expected revision is compared against storage.
                    require(stages.values.count { it.owner == owner } < 2 && stages.size < 32) { "file-writer-limit" }
                    // This early check only fails fast; `files.commit` compares the revision again
                    // through `put`.
                    store.transaction(namespace(owner)) { check((rows(it).optJSONObject(name)?.getLong("revision") ?: 0L) == expected) { "file-changed" } }
                    val id = UUID.randomUUID().toString()
                    stages[id] = Stage(owner, lease, name, expected, mime)
                    JSONObject().put("id", id) }
                "files.write" -> { require(args.length() == 2)
                    val stage = stage(owner, lease, args.getString(0))
                    val value = args.getJSONObject(1)
                    ExtensionJson.keys(value, setOf("offset", "dataBase64"))
                    // Writes must be strictly sequential: after 65,536 staged bytes the next
                    // offset must be 65,536.
                    require(revision(value.get("offset")) == stage.bytes.size().toLong()) { "file-write-offset" }
                    val bytes = decode(value.getString("dataBase64"), 65_536)
                    // Caps one stage at 1 MiB and all stages across owners at 8 MiB.
                    require(stage.bytes.size() + bytes.size <= 1_048_576 && stages.values.sumOf { it.bytes.size().toLong() } + bytes.size <= 8_388_608) { "file-staging-limit" }
                    stage.bytes.write(bytes)
                    JSONObject().put("size", stage.bytes.size()) }
                "files.commit" -> { require(args.length() == 1)
                    val key = args.getString(0)
                    val stage = stage(owner, lease, key)
                    // The stage is kept when the revision no longer matches, so the caller can
                    // inspect the returned revision and abort.
                    put(owner, stage.name, stage.expected, stage.mime, stage.bytes.toByteArray(), current).also { if (it.getBoolean("applied")) stages.remove(key) } }
                "files.abort" -> { require(args.length() == 1)
                    val key = args.getString(0)
                    // Returns false rather than throwing when the id is unknown or belongs to
                    // another owner or lease.
                    stages[key]?.takeIf { it.owner == owner && it.lease === lease }?.let { stages.remove(key); true } ?: false }
                "files.remove" -> { require(args.length() == 2)
                    val name = args.getString(0)
                    name(name)
                    val expected = revision(args.get(1))
                    store.transaction(namespace(owner)) { state ->
                        val files = rows(state)
                        // A missing file yields null here, which never equals a number, so
                        // removing an absent name returns false.
                        if (files.optJSONObject(name)?.getLong("revision") != expected) return@transaction false
                        check(current()) { "module-revoked" }
                        files.remove(name)
                        // Removal also advances the namespace revision, so a later file with the
                        // same name gets a new revision.
                        val revision = state.optLong("revision", 0L) + 1L
                        require(revision in 1L until 9_007_199_254_740_992L)
                        state.put("revision", revision)
                        true
                    } }
                "files.read" -> { require(args.length() == 2)
                    val name = args.getString(0)
                    name(name)
                    val range = args.getJSONObject(1)
                    ExtensionJson.keys(range, setOf("offset", "length"))
                    val offset = revision(range.get("offset"))
                    val length = revision(range.get("length"))
                    require(length <= 65_536)
                    store.transaction(namespace(owner)) { state ->
                        val row = rows(state).getJSONObject(name)
                        val bytes = decode(data(row).getString("bodyBase64"), 1_048_576)
                        // The range check is written as a subtraction; `offset` 10 with `length` 0
                        // on a 10-byte file returns an empty chunk.
                        require(offset <= bytes.size && length <= bytes.size - offset) { "file-range-invalid" }
                        summary(row).put("dataBase64", Base64.getEncoder().encodeToString(bytes.copyOfRange(offset.toInt(), (offset + length).toInt())))
                    } }
                "files.list" -> { require(args.length() in 0..1)
                    // Names are sorted before paging, so pages follow name order.
                    store.transaction(namespace(owner)) { state -> rows(state).keys().asSequence().sorted().map { summary(rows(state).getJSONObject(it)) }.toList().let { ExtensionJson.page(it, if (args.length() == 1) args.getJSONObject(0) else JSONObject()) }
                    } }
                else -> error("unknown-file-operation")
            }
        }
    }

    /**
     * Also throws for a stage that belongs to an earlier lease of the same owner.
     */
    private fun stage(owner: String, lease: Any, id: String): Stage =
        stages[id]?.takeIf { it.owner == owner && it.lease === lease } ?: throw IllegalStateException("file-writer-unavailable")
}
