/*
 * Keeps two in-memory tables: registered providers and open transfer buffers keyed by random ids.
 * Export writes every provider's snapshot into one buffer that the backup module reads in chunks.
 * Import must go in order: beginImport, write until the buffer is complete, preview, then commit.
 * Preview checks size, hash, format and each provider's validator and stores the planned changes,
 * and commit hands them to the store. Abort or release drops a buffer, and every failure is an
 * exception whose message is a short code.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ExtensionJson
import com.pelririo.nelkano.extensions.ModuleProfileChange
import com.pelririo.nelkano.extensions.ModuleProfileStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The modules' settings profile (JS profile.*). A module with profile.provide registers which of
 * its storage documents belong to the profile; a module with profile.backup exports the profile
 * of every registered provider ("nelkano-profile/1", read by chunks), or writes one back by
 * chunks, previews it (each provider validates its part) and commits it, after which each
 * restored provider is told.
 */
internal class ModuleProfiles(
    private val store: ModuleProfileStore,
    private val validate: ValidateProfileRef,
    private val restored: ProfileRestoredRef,
) {
    /**
     * importing keeps import and export buffers apart so find never mixes them; expected is the
     * final byte count, which for an export equals its size at creation.
     */
    private class Buffer(val owner: String, val importing: Boolean, var bytes: ByteArray, val sha256: String, val expected: Long) {
        /**
         * Null until a preview succeeds, and commit refuses to run while it is null.
         */
        var changes: List<ModuleProfileChange>? = null
    }

    /**
     * Maps each owner to its registered keys; registering again replaces the earlier list.
     */
    private val providers = ConcurrentHashMap<String, List<String>>()
    /**
     * Open buffers by UUID string; entries leave only through release.
     */
    private val buffers = ConcurrentHashMap<String, Buffer>()

    /**
     * The grant is checked before any dispatch, and caps decides which methods are allowed, with
     * profile.capabilities needing none. A missing first argument becomes an empty object, so
     * required fields then fail on lookup.
     */
    suspend fun call(owner: String, method: String, args: JSONArray, caps: Set<String>, granted: () -> Boolean): Any? {
        check(granted()) { "module-revoked" }
        val spec = args.optJSONObject(0) ?: JSONObject()
        fun need(capability: String) = require(capability in caps) { "permission-denied" }
        return when (method) {
            "profile.capabilities" -> JSONObject().put("provide", "profile.provide" in caps).put("backup", "profile.backup" in caps)
                .put("maxKeys", 32).put("maxChunkBytes", 65536)
            "profile.register" -> {
                need("profile.provide")
                val keys = spec.getJSONArray("keys").let { a -> (0 until a.length()).map(a::getString) }
                // For example, ["theme", "layout"] passes, while an empty list, a repeated key or
                // a key containing a dot or space fails.
                require(keys.size in 1..32 && keys.distinct().size == keys.size && keys.all { Regex("[a-zA-Z0-9_-]{1,128}").matches(it) }) { "invalid-profile-keys" }
                providers[owner] = keys
                true
            }
            "profile.list" -> {
                need("profile.backup")
                // Providers are sorted by full id but shown only by the part before '@'.
                JSONArray(providers.entries.sortedBy { it.key }.map { (provider, keys) -> JSONObject().put("module", provider.substringBefore('@')).put("keys", JSONArray(keys)) })
            }
            "profile.export" -> {
                need("profile.backup")
                val modules = JSONObject()
                providers.entries.sortedBy { it.key }.forEach { (provider, keys) ->
                    modules.put(provider, JSONObject().apply { store.snapshot(provider, keys).forEach { put(it.key, JSONTokener(it.json).nextValue()) } })
                }
                val bytes = JSONObject().put("format", "nelkano-profile/1").put("modules", modules).toString().toByteArray(Charsets.UTF_8)
                val id = open(Buffer(owner, false, bytes, sha256(bytes), bytes.size.toLong()))
                JSONObject().put("id", id).put("size", bytes.size).put("sha256", sha256(bytes)).put("modules", modules.length())
            }
            "profile.read" -> {
                // Only the owner that opened an export buffer can read it, through find.
                val buffer = find(owner, spec, false)
                val offset = integer(spec.get("offset"), 0, buffer.bytes.size.toLong()).toInt()
                // Example: with 100000 bytes, offset 65536 and length 65536 return 34464 bytes; an
                // offset equal to the size returns an empty chunk.
                val length = integer(spec.get("length"), 1, 65536).toInt().coerceAtMost(buffer.bytes.size - offset)
                JSONObject().put("dataBase64", Base64.getEncoder().encodeToString(buffer.bytes.copyOfRange(offset, offset + length)))
                    .put("offset", offset).put("size", buffer.bytes.size)
            }
            "profile.beginImport" -> {
                need("profile.backup")
                // Size must be a whole number from 2 to 4194304, and the hash must be 64 lowercase
                // hex digits.
                val size = integer(spec.get("size"), 2, 4 * 1024 * 1024)
                val sha = (spec.get("sha256") as? String)?.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: throw IllegalArgumentException("invalid-profile-hash")
                JSONObject().put("id", open(Buffer(owner, true, ByteArray(0), sha, size)))
            }
            "profile.write" -> {
                val buffer = find(owner, spec, true)
                // The offset must equal the bytes received so far, so chunks arrive in order with
                // no gaps, and a resent chunk is rejected.
                require(integer(spec.get("offset"), 0, buffer.expected) == buffer.bytes.size.toLong()) { "profile-write-offset" }
                val data = Base64.getDecoder().decode(spec.getString("dataBase64"))
                require(data.size <= 65536 && buffer.bytes.size + data.size <= buffer.expected) { "profile-size" }
                buffer.bytes += data
                JSONObject().put("received", buffer.bytes.size)
            }
            "profile.preview" -> {
                val buffer = find(owner, spec, true)
                // Size and hash must both match what beginImport announced before the bytes are
                // parsed.
                require(buffer.bytes.size.toLong() == buffer.expected && sha256(buffer.bytes) == buffer.sha256) { "profile-incomplete" }
                val profile = JSONObject(String(buffer.bytes, Charsets.UTF_8))
                require(profile.getString("format") == "nelkano-profile/1") { "profile-format" }
                val modules = profile.getJSONObject("modules")
                // Providers are handled in sorted order, and modules with no current registration
                // are left out and reported as skipped.
                val changes = modules.keys().asSequence().toList().sorted().filter(providers::containsKey).map { provider ->
                    val values = modules.getJSONObject(provider)
                    val answer = validate(provider.substringBefore('@'), values)
                    // The validator's error text becomes the failure message, and the first
                    // invalid provider stops the whole preview.
                    require(answer.optBoolean("valid")) { answer.optString("error").ifEmpty { "profile-invalid" } }
                    val keys = values.keys().asSequence().toList().sorted()
                    // The file may hold a subset of the registered keys but no others.
                    require(providers.getValue(provider).containsAll(keys)) { "profile-unregistered-key" }
                    // Pairs the store's current snapshot of those keys with the new values
                    // re-encoded as JSON text.
                    ModuleProfileChange(provider, store.snapshot(provider, keys), keys.associateWith { ExtensionJson.encode(values.get(it)) })
                }
                buffer.changes = changes
                JSONObject().put("modules", JSONArray(changes.map { JSONObject().put("module", it.owner.substringBefore('@')).put("keys", JSONArray(it.values.keys.toList())) }))
                    .put("skipped", JSONArray(modules.keys().asSequence().filterNot(providers::containsKey).map { it.substringBefore('@') }.toList()))
            }
            "profile.commit" -> {
                val buffer = find(owner, spec, true)
                val changes = checkNotNull(buffer.changes) { "profile-preview-required" }
                // When replace returns false, the buffer stays open and the call fails with
                // profile-conflict.
                check(store.replace(changes, granted)) { "profile-conflict" }
                // The buffer is released only after a successful replace, so repeating the commit
                // with the same id finds nothing.
                release(spec.getString("id"))
                // Each notification failure is swallowed, so one provider cannot block the others
                // or the result.
                changes.forEach { change -> runCatching { restored(change.owner.substringBefore('@')) } }
                JSONObject().put("restored", changes.size)
            }
            "profile.abort", "profile.release" -> { find(owner, spec, method == "profile.abort"); release(spec.getString("id")); true }
            else -> throw IllegalStateException("unknown-profile-operation")
        }
    }

    private fun open(buffer: Buffer): String {
        // At most four open buffers per owner, with imports and exports counted together.
        require(buffers.values.count { it.owner == buffer.owner } < 4) { "profile-limit" }
        return UUID.randomUUID().toString().also { buffers[it] = buffer }
    }

    /**
     * Fails for an unknown id, another owner's buffer or the other direction; abort needs an
     * import buffer and release an export buffer.
     */
    private fun find(owner: String, spec: JSONObject, importing: Boolean): Buffer =
        buffers[spec.getString("id")]?.takeIf { it.owner == owner && it.importing == importing } ?: throw IllegalStateException("profile-unavailable")

    private fun release(id: String) {
        buffers.remove(id)
    }

    /**
     * Only a whole JSON number inside the bounds passes: 3.0 passes, while 3.5 or "3" fail with
     * profile-range.
     */
    private fun integer(value: Any?, min: Long, max: Long): Long =
        (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 && it.toDouble() in min.toDouble()..max.toDouble() }?.toLong()
            ?: throw IllegalArgumentException("profile-range")

    /**
     * Lowercase hex with two characters per byte, the same form beginImport requires.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
