/*
 * Hashes the descriptor's JSON text in its own key order. The same entries in another order give a
 * different 64-character hash.
 */
package com.pelririo.nelkano.extensions

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

/** Hash of a native engine's descriptor contract: SHA-256 (lowercase hex) of its compact JSON text. */
internal object NativeDescriptorContract {
    fun sha256(descriptor: JsonObject): String =
        MessageDigest.getInstance("SHA-256").digest(descriptor.toString().toByteArray()).joinToString("") { "%02x".format(it) }
}
