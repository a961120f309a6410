/*
 * Handles a module's secret-storage calls against one JSON object per owner kept in
 * ModuleSecretStore, with fixed limits on key count and sizes. Calls are serialized on the
 * instance. The granted check runs before any work and again just before each write, so a
 * revocation during a call stops the write.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.ModuleSecretStore
import org.json.JSONArray
import org.json.JSONObject

internal class ExtensionSecrets(private val store: ModuleSecretStore) {
    fun backup(owner: String) = store.backup(owner)
    fun restore(owner: String, reference: String) = store.restore(owner, reference)
    fun discard(reference: String) = store.discardBackup(reference)
    fun delete(owner: String) = store.clear(owner)

    fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any = synchronized(this) {
        if (!granted()) error("module-revoked")
        when (method) {
            "secrets.capabilities" -> { require(args.length() == 0); JSONObject()
                .put("persistent", store.persistent).put("maxKeys", 64)
                .put("maxValueBytes", 4096).put("maxTotalBytes", 65536) }
            else -> {
                // secrets.put takes a key and a value, while every other operation takes only a
                // key.
                require(args.length() == if (method == "secrets.put") 2 else 1)
                val key = args.getString(0).also { ExtensionJson.name(it) }
                // When nothing is stored yet, the owner starts with an empty object.
                val root = store.read(owner)?.let { JSONObject(it) } ?: JSONObject()
                if (method == "secrets.get") root.opt(key) ?: JSONObject.NULL
                else if (method == "secrets.remove") {
                    val removed = root.has(key); root.remove(key)
                    if (!granted()) error("module-revoked")
                    // Removing the last key clears the owner's storage instead of writing an empty
                    // object.
                    if (removed) if (root.length() == 0) store.clear(owner) else store.write(owner, root.toString())
                    removed
                } else if (method == "secrets.put") {
                    val value = args.getString(1)
                    require(value.toByteArray(Charsets.UTF_8).size <= 4096) { "secret-value-size" }
                    // A new key is refused once 64 exist, but replacing an existing key is still
                    // allowed at that count.
                    require(root.has(key) || root.length() < 64) { "secret-key-limit" }
                    root.put(key, value)
                    val encoded = root.toString()
                    require(encoded.toByteArray(Charsets.UTF_8).size <= 65536) { "secret-storage-limit" }
                    if (!granted()) error("module-revoked"); store.write(owner, encoded); true
                } else error("unknown-secret-operation")
            }
        }
    }
}
